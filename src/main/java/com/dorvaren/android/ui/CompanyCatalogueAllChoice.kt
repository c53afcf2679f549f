/*
 * Leading "All" entry of the catalogue category list, shown in Chinese or English according to the
 * zh flag. Choosing it resets the category and the filter flag, then refilters by the query alone.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorvaren.android.SourcingModel

internal class CompanyCatalogueAllChoice(
    private val zh: Boolean,
    private val category: androidx.compose.runtime.MutableState<String>,
    private val model: SourcingModel,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val filter: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        BusinessChoice(
            word(zh, "全部", "All"),
            "catalogue_category_all",
            remember(category, model, query) {
                {
                    // Stores "0" as the selected key for this entry; the model call below passes
                    // no category.
                    setCatalogueCategory(category, "0")
                    setCatalogueFilter(filter, false)
                    model.catalogueFilter(catalogueQuery(query))
                }
            },
        )
    }
}
