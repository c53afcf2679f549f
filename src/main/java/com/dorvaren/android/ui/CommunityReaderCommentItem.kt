/*
 * Renders the root comment of a reply page as a single lazy-list item, with like and reply
 * callbacks. Both callbacks are remembered, so recomposition reuses them until one of their keys
 * changes.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityComment
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityPost

internal class CommunityReaderCommentItem(
    private val page: CommunityPage,
    private val zh: Boolean,
    private val model: CommunityModel,
    private val app: AppModel,
    private val post: CommunityPost,
    private val replyId: MutableLongState,
    private val panel: MutableState<String>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Reads page.root only when clicked, so the like targets the root held by the remembered
        // page, and a null root throws at that moment.
        val onLike = remember(model, app, page) {
            fun () {
                model.act(app, "commentLike", mapOf("comment" to "${page.root!!.id}"))
            }
        }
        val onReply = remember(post, replyId, page, panel, model) {
            fun (comment: CommunityComment) {
                communityReaderCompose(post, page, model, replyId, panel, comment)
            }
        }
        // The root comment row offers no "more" action, so it gets a no-op handler.
        CommunityCommentRow(page.root!!, zh, false, onLike, onReply, remember { { _: CommunityComment -> } })
    }
}
