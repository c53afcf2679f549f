package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content of the panel's close button: one localized Text.
 */
internal class MarketCloseButtonContent(private val text: MarketText) : Function3<RowScope, Composer, Int, Unit> {
    override operator fun invoke(textButton: RowScope, composer: Composer, key1: Int) {
        // Bit 4 set with bit 0 clear means the input is unchanged, so the composition can skip
        // when allowed.
        if ((key1 and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-996827219, key1, -1, "com.dorvaren.android.ui.MarketPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MarketScreen.kt:288)")
        }
        // The last mask, 131070 (0x1FFFE), marks parameters 2 through 17 as defaults. Only the
        // string is supplied.
        Text(text.t("\u5173\u95ed", "Close"), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
