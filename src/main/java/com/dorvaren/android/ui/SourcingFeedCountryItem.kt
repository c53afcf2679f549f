/*
 * Draws the lazy-list row for the country entry at an index. Tapping the row passes that entry to
 * the model and then sets countryPanel to false.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.SourcingModel

internal class SourcingFeedCountryItem(
    private val items: List<Any?>,
    private val zh: Boolean,
    private val model: SourcingModel,
    private val countryPanel: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a String, or this cast throws ClassCastException.
        val item = items[index] as String

        // The click lambda is remembered and is rebuilt only when model or item changes.
        BusinessChoice(
            label = countryName(item, zh),
            testTag = "sourcing_country_$item",
            onClick = remember(model, item) {
                {
                    model.country(item)
                    countryPanel.value = false
                }
            },
        )
    }
}
