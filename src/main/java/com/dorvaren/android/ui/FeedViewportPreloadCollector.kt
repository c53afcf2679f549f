/*
 * Reacts to each emitted index pair. It asks ViewportPreload for row indices, with 2 as the last
 * argument. It warms those rows and loads their likes. When the second index reaches shown.size it
 * requests the next page.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState

import com.dorvaren.android.AppModel
import com.dorvaren.android.FeedLikesModel
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.ViewportPreload

import kotlinx.coroutines.flow.FlowCollector

internal class FeedViewportPreloadCollector(
    private val shown: List<FeedItem>,
    private val model: AppModel,
    private val likes: FeedLikesModel,
    private val query: MutableState<String>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val preload = ViewportPreload.indices(shown.size, value.first, value.second, 2)
        val visible = preload.map { shown[it] }
        val lastPreloadIndex = preload.last
        // The flag is true only with a blank query and a preload range ending at the last shown
        // row.
        model.warmVisible(
            visible,
            query.value.isBlank() && lastPreloadIndex >= shown.lastIndex
        )
        likes.load(model, visible)
        // The next page needs a blank query, no error, and either loaded items or loaded recommend
        // pages. For example, with 20 shown rows a pair (15, 20) triggers more().
        if (query.value
                .isBlank() && (model.feed.items.isNotEmpty() || model.selectedChannel == "recommend" && model.feed.loadedPages > 0) &&
            value.second >= shown.size && model.feed.error.isEmpty()
        ) {
            model.more()
        }
    }
}
