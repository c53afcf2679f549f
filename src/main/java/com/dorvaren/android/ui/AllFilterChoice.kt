package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dorvaren.android.MarketModel

/**
 * "All" row of a filter list. For cadence it shows and applies "native", otherwise it clears the
 * filter to empty.
 */
internal class AllFilterChoice(
    private val kind: String,
    private val text: MarketText,
    private val model: MarketModel,
    private val panel: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    // Resets the filter; the cadence filter falls back to "native" instead of empty.
    private fun chooseFilterAll(
        model: MarketModel,
        kind: String,
        panel: MutableState<String>,
    ) {
        model.chooseFilter(kind, if (kind == "cadence") "native" else "")
        panel.setMarketListPanel("")
    }

    override fun invoke(
        lazyItemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed since the last composition: skip this group.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(899946885, changed, -1, "com.dorvaren.android.ui.MarketList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MarketScreen.kt:181)")
        }
        val label = if (kind == "cadence") text.frequency("native") else text.t("\u5168\u90e8", "All")
        // This row is never marked selected, whatever the current filter is.
        val selected = false
        val tag = "filter_option_all"
        composer.startReplaceGroup(-1746271574)
        // Both model and kind are keys because the remembered lambda captures them and its
        // behaviour depends on kind.
        val key: Boolean = composer.changedInstance(model) or composer.changed(kind)
        var obj: Any? = composer.rememberedValue()
        val empty: Any = Composer.Empty
        if (key || obj == empty) {
            obj = {
                chooseFilterAll(model, kind, panel)
            }
            composer.updateRememberedValue(obj)
        }
        val closeMarketListPanel = obj as Function0<Unit>
        composer.endReplaceGroup()
        Choice(label, selected, tag, closeMarketListPanel, composer, 432)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
