/*
 * Renders the feed list's status item and its index-based rows. FeedItemContent chooses between a
 * small spinner, an error with retry buttons, and an end-of-list block with load-more and refresh,
 * based on sessionReady, loading, error and hasMore. FeedRowItem is a callable item content: it
 * reads items[index] and draws either a pinned headline or a regular FeedRow. Click handlers are
 * remembered per model and item.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.FeedState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.FeedLikesModel
import com.dorvaren.android.TopicModel

@Composable
internal fun LazyItemScope.FeedItemContent(
    model: AppModel,
    state: FeedState,
    shown: List<FeedItem>,
    zh: Boolean,
    query: MutableState<String>
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // && binds tighter than ||, so this block shows when the session is ready and nothing is
        // loading, or when shown is empty. When rows exist and a load is running or the session is
        // not ready, only the spinner appears.
        if (model.sessionReady && !state.loading || shown.isEmpty()) {
            // Nothing is shown while the session is not ready and the list is still empty.
            if (model.sessionReady && !state.loading) { if (state.error.isNotEmpty()) {
                Text(
                    localMessage(
                        state.error,
                        zh
                    ), color = MaterialTheme.colorScheme.error, style = Tokens.body
                )
                // remember(model) keeps the same click lambda across recompositions and rebuilds
                // it only when model changes.
                TextButton(
                    onClick = remember(model) { RetryFeedAction(model) },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("feed_retry")
                ) { RetryLabel(zh, state) }
                // This second reload button appears only when failedRefresh is false. Like the
                // refresh button further down, it calls loadFeed(true).
                if (!state.failedRefresh) TextButton(onClick = remember(model) { { model.loadFeed(true) } }) {
                    RefreshLabelAlt(zh)
                }
            } else {
                val queryText = query.value
                // This text appears only when nothing matches. In Chinese a non-blank query is
                // checked first. For example, a blank query in the recommend channel with hasMore
                // false gives the caught-up text, and every other case gives the generic no-match
                // text. The English branch covers the same cases.
                if (shown.isEmpty()) Text(
                    if (zh) when {
                        queryText.isNotBlank() -> "已加载内容中暂无匹配结果"
                        model.selectedChannel == "recommend" && !state.hasMore -> "暂时没有未读资讯，稍后刷新看看"
                        else -> "本批暂无匹配内容"
                    } else if (model.selectedChannel == "recommend" && !state.hasMore && queryText.isBlank())
                        "You're all caught up. Refresh later for new articles." else "No matching content",
                    color = Tokens.muted, style = Tokens.body
                )
                // hasMore decides between a load-more button and a plain end text. The refresh
                // button below shows in both cases.
                if (state.hasMore) TextButton(
                    onClick = remember(model) { LoadMoreAction(model) },
                    modifier = Modifier.testTag("feed_more")
                ) { LoadMoreLabel(zh) }
                else Text(
                    if (zh) "没有更多" else "No more content",
                    style = Tokens.metadata
                )
                TextButton(
                    onClick = remember(model) { { model.loadFeed(true) } },
                    modifier = Modifier.testTag("feed_refresh")
                ) { RefreshLabel(zh) }
            } }
        } else CircularProgressIndicator(Modifier.size(24.dp).testTag("feed_loading_more"), strokeWidth = 2.dp)
    }
}

/**
 * Implements the composable (LazyItemScope, Int) -> Unit type, so an instance can be passed
 * directly as index-based item content. The index must lie within items.
 */
internal class FeedRowItem(
    private val items: List<FeedItem>,
    private val pinnedKeys: Set<String>,
    private val model: AppModel,
    private val likes: FeedLikesModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // TopicModel is obtained on every call, but only regular rows use it.
        val topics: TopicModel = viewModel()
        // Pinned items are shown as a headline, everything else as a regular feed row.
        if (item.key in pinnedKeys) {
            HomePinnedHeadline(
                item = item,
                open = remember(model, item) { OpenFeedItemAlternate(model, item) },
            )
        } else {
            // FeedRowContent is built anew on each recomposition, unlike the remembered click
            // handler.
            FeedRow(
                item = item,
                content = FeedRowContent(model, likes, item, topics),
                onClick = remember(model, item) {
                    OpenFeedItem(model, item)
                },
            )
        }
    }
}
