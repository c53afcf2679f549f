/*
 * Click handler that starts a reply to one comment by calling write with the reader context, app,
 * model, login and composer flags, and this comment's id.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState

import com.dorvaren.android.AppModel
import com.dorvaren.android.ReaderModel
import com.dorvaren.android.data.ReaderComment
import com.dorvaren.android.data.ReaderContext

import kotlin.Unit

internal class ReaderCommentWriteAction(
    private val comment: ReaderComment,
    private val data: com.dorvaren.android.data.ReaderContext,
    private val app: AppModel,
    private val model: ReaderModel,
    private val loginState: MutableState<Boolean>,
    private val composerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Both MutableStates are passed on rather than read here, so write can read or set the
        // same state objects that the caller's UI holds.
        write(data, app, model, loginState, composerState, comment.id)
    }
}
