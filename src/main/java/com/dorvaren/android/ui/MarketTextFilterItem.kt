/*
 * Draws the filter option at a list index as a Choice, tagged filter_option_ plus its key and
 * selected when that key equals the model's filter key for this kind.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketOption


class MarketTextFilterItem(private val items: List<MarketOption>, private val kind: String, private val text: MarketText, private val model: MarketModel, private val panelDelegate: MutableState<String>) {
    @Composable
    operator fun invoke(itemsIndexed: LazyItemScope, index: Int) {
        val option = items[index]
        // The cadence kind shows text.frequency of the option key; any other kind shows text.text
        // of the label.
        val item = if (kind == "cadence") {
            text.frequency(option.key)
        } else {
            text.text(option.label)
        }
        val tag = "filter_option_${option.key}"
        // panelDelegate is not a remember key, so a new state object keeps the earlier action.
        val value = remember(model, kind, option) { FilterOptionPick(model, kind, option, panelDelegate) }
        // The option of the current filter of this kind is shown selected.
        Choice(item, option.key == model.filterKey(kind), tag, value)
    }
}
