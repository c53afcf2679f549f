/*
 * Renders the country-list row that stands for no country filter, with a localized label, a fixed
 * test tag and a click that clears the country.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.MarketModel

internal class GlobalChoice(
    private val text: MarketText,
    private val model: MarketModel,
    private val panel: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        val label = text.t("\u5168\u7403", "Global")
        // The click below stores an empty country code, so choosing this row makes it the selected
        // one.
        val selected = model.country.isEmpty()
        val tag = "country_global"
        // Keyed only on model; the lambda reads the panel field when it runs.
        val closeMarketListPanel = remember(model) {
            {
                model.chooseCountry("")
                panel.setMarketListPanel("")
            }
        }
        Choice(label, selected, tag, closeMarketListPanel)
    }
}
