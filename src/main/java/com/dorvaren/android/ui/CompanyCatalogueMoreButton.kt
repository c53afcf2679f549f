/*
 * Load-more button shown as a lazy list item, labelled by language, that asks the model for more
 * products.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dorvaren.android.BusinessRoute
import com.dorvaren.android.SourcingModel

internal class CompanyCatalogueMoreButton(
    private val model: SourcingModel,
    private val route: BusinessRoute,
    private val zh: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // The bound model reference is remembered, so the same action object is reused until the
        // model changes.
        val action = remember(model) { model::moreProducts }
        // Disabled while this route is still loading.
        TextButton(action, Modifier.testTag("catalogue_more"), model.busy[route.key] != true) { LoadMoreLabel(zh) }
    }
}
