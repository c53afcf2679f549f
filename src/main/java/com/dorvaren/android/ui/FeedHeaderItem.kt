/*
 * Lazy list item that shows the home header with the current feed query text and passes each edit
 * back through setFeedQuery into the shared query state.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dorvaren.android.AppModel

internal class FeedHeaderItem(
    private val model: AppModel,
    private val query: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(
        item: LazyItemScope
    ) {
        val text = feedQuery(query)
        HomeHeader(model, text) { value ->
            setFeedQuery(query, value)
        }
    }
}
