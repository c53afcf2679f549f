/*
 * Renders one entry of a lazily built comment list from a shared list and screen-wide mutable
 * state held by the class. The caller invokes the instance with a LazyItemScope and an index. The
 * row reads the comment at that index and lays out its text, then passes the comment and the
 * shared state into ReplyClick and ReportClick, which act as the buttons' click handlers. The
 * buttons' enabled flags read that same state, so they are re-evaluated on recomposition when
 * busy, uncertainComment or needsRead change.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.ArticleComment

import kotlinx.coroutines.CoroutineScope

/**
 * One row of the article's comment list: the comment indented by its reply depth, followed by
 * reply and report buttons where they apply.
 */
internal class CommentItem(
    private val items: List<ArticleComment>,
    private val zh: Boolean,
    private val scope: CoroutineScope,
    private val commentsList: LazyListState,
    private val app: AppModel,
    private val url: String,
    private val owner: Int,
    private val session: Int,
    private val reply: MutableLongState,
    private val busy: MutableState<Boolean>,
    private val uncertainComment: MutableState<Boolean>,
    private val login: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val reason: MutableState<String>,
    private val body: MutableState<String>,
    private val reporting: MutableState<Boolean>,
    private val needsRead: MutableState<Boolean>,
    private val state: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range throws.
        val comment = items[index]
        // The indent is 12 dp for each level past the first: depth 1 gives 0 dp and depth 3 gives
        // 24 dp.
        Column(modifier = Modifier.fillMaxWidth().padding(start = (12 * (comment.depth - 1)).dp)) {
            // zh picks the Chinese label over the English one, here and in both button labels.
            if (comment.aiGenerated) Text(if (zh) "AI 生成内容" else "AI-generated content", style = Tokens.hint)
            Text(comment.author, style = Tokens.hint)
            Text(comment.body, style = Tokens.articleBody)
            Text(comment.date, style = Tokens.metadata)
            Row {
                // Reply is shown only when canReply is set. It is disabled while busy or while an
                // uncertain comment is pending.
                if (comment.canReply) TextButton(
                    ReplyClick(comment, scope, reply, commentsList),
                    enabled = !busy.value && !uncertainComment.value
                ) { ReplyLabel(zh) }
                // Report is shown only for comments with a positive id. It is disabled while busy
                // or while needsRead is set, and uncertainComment does not affect it.
                if (comment.id > 0L) TextButton(
                    ReportClick(
                        comment, app, scope, busy, login, notice, url, owner, zh,
                        reason, body, reply, session, reporting, needsRead, state,
                        uncertainComment
                    ),
                    enabled = !busy.value && !needsRead.value
                ) { ReportLabel(zh, comment) }
            }
        }
    }
}
