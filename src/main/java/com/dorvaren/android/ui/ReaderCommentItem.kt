/*
 * Draws one comment row of a lazy list by index. It builds reply and like actions for that comment
 * and passes them to a comment card, along with the language flag and the model's current busy
 * value.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dorvaren.android.AppModel
import com.dorvaren.android.ReaderModel
import com.dorvaren.android.data.ReaderComment
import com.dorvaren.android.data.ReaderContext

internal class ReaderCommentItem(
    private val items: List<ReaderComment>,
    private val zh: Boolean,
    private val data: ReaderContext,
    private val app: AppModel,
    private val loginState: MutableState<Boolean>,
    private val model: ReaderModel,
    private val composerState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index falls outside the list given at construction.
        val comment = items[index]
        // Kept across recompositions and rebuilt only when the comment or one of its inputs
        // changes, so the card receives a stable action object.
        val onReply = remember(data, app, loginState, model, composerState, comment) {
            ReaderCommentWriteAction(comment, data, app, model, loginState, composerState)
        }
        // Same caching rule as the reply action, keyed on the inputs the like action uses.
        val onLike = remember(app, loginState, model, comment) {
            ReaderCommentLikeAction(comment, app, model, loginState)
        }
        ReaderCommentCard(comment, zh, onReply, onLike, model.busy)
    }
}
