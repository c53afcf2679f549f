/*
 * Click handler that toggles a comment's like by passing act the app, model, login state, the
 * comment id and an action name chosen from the comment's liked flag.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState

import com.dorvaren.android.AppModel
import com.dorvaren.android.ReaderModel
import com.dorvaren.android.data.ReaderComment

import kotlin.Unit

internal class ReaderCommentLikeAction(
    private val comment: ReaderComment,
    private val app: AppModel,
    private val model: ReaderModel,
    private val loginState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // liked is read each time the handler runs: true sends commentUnlike, false sends
        // commentLike.
        act(
            app,
            model,
            loginState,
            if (comment.liked) "commentUnlike" else "commentLike",
            comment.id,
        )
    }
}
