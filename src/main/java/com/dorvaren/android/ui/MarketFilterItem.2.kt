package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketOption


/**
 * Renders one row of the market filter list as a Choice. Tapping it runs a FilterOptionClick
 * built from the option at this index.
 */
class MarketFilterItem(private val items: List<MarketOption>, private val model: MarketModel, private val kind: String, private val panelDelegate: MutableState<String>) {
    @Composable
    operator fun invoke(itemsIndexed: LazyItemScope, index: Int) {
        // The index comes from the list this class was built with, so the list must not shrink
        // while the row is shown.
        val option = items[index]
        val label = option.label
        val tag = "filter_option_${option.key}"
        // The tap action is rebuilt only when the model, kind or option changes. Otherwise the
        // remembered instance is reused across recompositions.
        val value = remember(model, kind, option) { FilterOptionClick(model, kind, option, panelDelegate) }
        // The option of the current filter of this kind is drawn selected.
        Choice(label, option.key == model.filterKey(kind), tag, value)
    }
}
