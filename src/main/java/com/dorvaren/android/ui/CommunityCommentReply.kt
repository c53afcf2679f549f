/*
 * Adapts communityReaderCompose into a one-argument callback: the post, page, model, reply-id
 * state and panel state are captured once, and each invoke passes them along with whichever
 * comment was chosen.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityComment
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityPost

internal class CommunityCommentReply(private val post: CommunityPost, private val page: CommunityPage, private val model: CommunityModel, private val replyId: MutableLongState, private val panel: MutableState<String>) : Function1<CommunityComment, Unit> {
    override fun invoke(p1: CommunityComment) {
        communityReaderCompose(post, page, model, replyId, panel, p1)
    }
}
