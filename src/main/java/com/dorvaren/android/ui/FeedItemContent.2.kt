package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.FeedLikesModel
import com.dorvaren.android.TopicModel
import com.dorvaren.android.data.FeedItem

/**
 * Renders one feed row by index; items must cover every index the lazy list asks for, or
 * items[index] throws.
 */
class FeedItemContent(
    private val items: List<FeedItem>,
    private val pinnedKeys: Set<String>,
    private val model: AppModel,
    private val likes: FeedLikesModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val topics: TopicModel = viewModel()
        // Pinned items are shown as a headline, everything else as a regular feed row.
        if (item.key in pinnedKeys) {
            HomePinnedHeadline(
                item = item,
                onClick = remember(model, item) { FeedPinnedHeadlineAction(model, item) },
            )
        } else {
            FeedRow(
                item = item,
                content = FeedRowContent(model, likes, item, topics),
                onClick = remember(model, item) {
                    FeedRowAction(model, item)
                },
            )
        }
    }
}
