package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
) {
    // Resets the filter; the cadence filter falls back to "native" instead of empty.
    private fun chooseFilterAll(
        model: MarketModel,
        kind: String,
        panel: MutableState<String>,
    ) {
        model.chooseFilter(kind, if (kind == "cadence") "native" else "")
        panel.setMarketListPanel("")
    }

    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        val label = if (kind == "cadence") text.frequency("native") else text.t("\u5168\u90e8", "All")
        // Selected while the current filter of this kind is the value this row applies.
        val selected = model.filterKey(kind) == if (kind == "cadence") "native" else ""
        val tag = "filter_option_all"
        // Both model and kind are keys because the remembered lambda captures them and its
        // behaviour depends on kind.
        val closeMarketListPanel = remember(model, kind) {
            {
                chooseFilterAll(model, kind, panel)
            }
        }
        Choice(label, selected, tag, closeMarketListPanel)
    }
}
