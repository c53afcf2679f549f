package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row content of the first retry button: shows the localized "Retry" label and emits nothing else,
 * so the tracing calls are its only other side effect.
 */
internal class MarketRetryLabelFirst(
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
        // Trace events are emitted only while a system trace is recording, and every start is
        // paired with the end below.
        if (isTraceInProgress()) {
            traceEventStart(1095474259, changed, -1, "com.dorvaren.android.ui.MarketList.<anonymous>.<anonymous> (MarketScreen.kt:162)")
        }
        Text(text.t("\u91cd\u8bd5", "Retry"))
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
