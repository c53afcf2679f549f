/*
 * Row content for a lazy list of market options: the list passes a row index, which picks the
 * option to show as a BusinessChoice.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.MarketOption

class CatalogueItemContent(
    private val items: List<MarketOption>,
    private val category: androidx.compose.runtime.MutableState<String>,
    private val model: SourcingModel,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val filter: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) = with(p1) {
        // The index comes from the list and must lie within items, or the lookup throws.
        val choice = items[p2]
        BusinessChoice(
            choice.label,
            "catalogue_category_" + choice.key,
            remember(category, choice, model, query) { CatalogueCategoryChoice(choice, model, category, filter, query) },
        )
    }
}
