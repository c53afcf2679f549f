package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row content of the second retry button, identical to the first except for its trace key and
 * source position.
 */
internal class MarketRetryLabelSecond(
    private val text: MarketText,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed since the last composition: skip this group.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1780454570, changed, -1, "com.dorvaren.android.ui.MarketList.<anonymous>.<anonymous> (MarketScreen.kt:179)")
        }
        Text(text.t("\u91cd\u8bd5", "Retry"))
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
