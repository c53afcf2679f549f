package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.CommunityRoute
import com.dorvaren.android.data.CommunityComment
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityPost

class CommunityCommentItem(private val items: List<CommunityComment>, private val zh: Boolean, private val route: CommunityRoute, private val model: CommunityModel, private val app: AppModel, private val post: CommunityPost, private val replyId: MutableLongState, private val page: CommunityPage?, private val panel: MutableState<String>) {
  @Composable
  operator fun invoke(scope: LazyItemScope?, index: Int) {
    // Replying is offered only when route.rootId is 0L. The like handler reads items[index] when
    // tapped. The reply handler gets the tapped comment with the post, page and shared states.
    CommunityCommentRow(item = items[index], zh = zh, canReply = route.rootId == 0L, onLike = {
      CommunityCommentLike(model, app, items[index])()
    }, onReply = {
      communityReaderCompose(post, page, model, replyId, panel, it)
    }, onOpen = CommunityThreadOpen(model))
  }
}
