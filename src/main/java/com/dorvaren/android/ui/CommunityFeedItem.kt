/*
 * Renders one lazy-list item that shows the community feed's status and controls, based on
 * CommunityFeedState and CommunityModel. It can show a spinner while busy, the error with a retry
 * button, an empty-state message, load-more and refresh buttons, and any notice from the model.
 * The class implements the composable item function type, so an instance can be passed wherever
 * item content is expected. Each composition reads the current state and model fields, and every
 * click is sent back to the model or the app.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityFeedState
import com.dorvaren.android.CommunityModel

internal class CommunityFeedItem(
    private val state: CommunityFeedState,
    private val model: CommunityModel,
    private val zh: Boolean,
    private val app: AppModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Busy and error are checked separately, so the spinner and the error with its retry
            // button both show when both are set.
            if (state.busy) CircularProgressIndicator(Modifier.size(28.dp))
            if (state.error.isNotEmpty()) {
                Text(state.error, color = MaterialTheme.colorScheme.error, style = Tokens.body)
                TextButton(
                    onClick = model::retry,
                    modifier = Modifier.heightIn(min = 48.dp).testTag("community_retry")
                ) { Text(ct(zh, "重试", "Retry")) }
            }
            // The empty message needs four things at once: not busy, no error, no items, and a tab
            // other than "circles". For example, with busy false, an empty error, no items and
            // requiresLogin true, the sign-in text and its button appear.
            if (!state.busy && state.error.isEmpty() && state.page.items.isEmpty() && model.tab != "circles") {
                Text(
                    ct(
                        zh,
                        if (state.page.requiresLogin) "登录后查看关注动态" else "暂无匹配的公开帖子",
                        if (state.page.requiresLogin) "Sign in to see posts from people you follow" else "No matching published posts"
                    ),
                    modifier = Modifier.testTag("community_empty"),
                    style = Tokens.body
                )
                if (state.page.requiresLogin) {
                    TextButton(
                        onClick = { app.selectTab(4) },
                        modifier = Modifier.heightIn(min = 48.dp).testTag("community_sign_in")
                    ) { Text(ct(zh, "登录", "Sign in")) }
                }
            }
            // Load more uses the same busy and error guards, so it stays hidden while a load runs
            // or after one fails, and it never appears on the "circles" tab.
            if (!state.busy && state.error.isEmpty() && state.page.hasMore && model.tab != "circles") {
                TextButton(
                    onClick = { model.load() },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("community_more")
                ) { Text(ct(zh, "加载更多", "Load more")) }
            }
            // Refresh shows in every state, even while busy. It calls load with true, while paging
            // calls load with no argument.
            TextButton(
                onClick = { model.load(true) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("community_refresh")
            ) { Text(ct(zh, "刷新", "Refresh")) }
            if (model.notice.isNotEmpty()) Text(model.notice, color = Tokens.button, style = Tokens.hint)
        }
    }
}
