/*
 * Draws the footer item of a community detail list from the detail state, the model and the page.
 * It shows a spinner while busy, an error with a retry button, an empty-comments message, a
 * load-more button and the model's notice. The empty message and the load-more button need the
 * state to be neither busy nor in error, so they never appear beside the spinner or the error.
 * Test tags mark the retry, empty and more elements.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.CommunityDetailState
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityPage

internal class CommunityDetailItem(
    private val state: CommunityDetailState,
    private val model: CommunityModel,
    private val page: CommunityPage,
    private val zh: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The spinner and error checks are independent, so both show at once if busy is set
            // while an error is present.
            if (state.busy) CircularProgressIndicator(Modifier.size(28.dp))
            if (state.error.isNotEmpty()) {
                Text(state.error, color = MaterialTheme.colorScheme.error, style = Tokens.body)
                TextButton(onClick = remember(model) { communityRetryAction(model) }, modifier = Modifier.heightIn(min = 48.dp).testTag("community_detail_retry")) { communityRetryContent(zh) }
            }
            if (!state.busy && state.error.isEmpty() && page.comments.isEmpty()) Text(ct(zh, "暂无公开评论", "No published comments"), modifier = Modifier.testTag("community_comments_empty"), style = Tokens.body)
            if (!state.busy && state.error.isEmpty() && page.hasMore) {
                // remember(model) keeps the same click lambda across recompositions until the
                // model changes, and each press calls model.loadDetail.
                TextButton(onClick = remember(model) { { model.loadDetail() } }, modifier = Modifier.heightIn(min = 48.dp).testTag("community_comments_more")) { communityMoreContent(zh) }
            }
            if (model.notice.isNotEmpty()) Text(model.notice, color = Tokens.button, style = Tokens.hint)
        }
    }
}
