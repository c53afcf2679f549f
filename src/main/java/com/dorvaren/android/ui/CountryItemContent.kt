/*
 * Renders one country row of a lazy list from the code at the given index, marking it selected
 * when that code equals the model's current country.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.MarketModel

internal class CountryItemContent(
    private val items: List<String>,
    private val text: MarketText,
    private val model: MarketModel,
    private val panel: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val str = items[index]
        val countryText = text.country(str)
        val selected = model.country == str
        val tag = "country_$str"
        // Keyed on model and code, so recomposition keeps the same click object until either of
        // them changes.
        val closeMarketListPanel = remember(model, str) { CountryChoiceClick(model, str, panel) }
        Choice(countryText, selected, tag, closeMarketListPanel)
    }
}
