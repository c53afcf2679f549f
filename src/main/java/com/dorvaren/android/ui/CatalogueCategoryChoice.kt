/*
 * Click action for one catalogue category option, created for each list row and run when that
 * option is chosen.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.MarketOption

internal class CatalogueCategoryChoice(
    private val choice: MarketOption,
    private val model: SourcingModel,
    private val category: androidx.compose.runtime.MutableState<String>,
    private val filter: androidx.compose.runtime.MutableState<Boolean>,
    private val query: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setCatalogueCategory(category, choice.key)
        setCatalogueFilter(filter, false)
        // Reads the category back after the update above, so filtering uses this option's key with
        // the current query.
        model.catalogueFilter(catalogueQuery(query), catalogueCategory(category))
    }
}
