/*
 * Renders a full-screen article interactions panel. It has a header row with a title and a Close
 * button, then one scrolling list. The list holds the social action block, one row per comment and
 * a footer. The state holders given to the constructor go straight to the child composables, so
 * they all read and write the same values. Closing only sets panel to false, and the comment rows
 * follow the comments in state's current value.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.ArticleSocial

import kotlinx.coroutines.CoroutineScope

internal class ArticleInteractionsContent(
    private val commentsList: LazyListState,
    private val zh: Boolean,
    private val app: AppModel,
    private val scope: CoroutineScope,
    private val url: String,
    private val owner: Int,
    private val session: Int,
    private val panel: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val state: MutableState<ArticleSocial?>,
    private val reply: MutableLongState,
    private val body: MutableState<String>,
    private val uncertainComment: MutableState<Boolean>,
    private val needsRead: MutableState<Boolean>,
    private val pendingAction: MutableState<String?>,
    private val login: MutableState<Boolean>,
    private val reporting: MutableState<Boolean>,
    private val reason: MutableState<String>,
    private val refresh: MutableIntState
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Local copies of three constructor values; each holds the same reference or value as its
    // field, and the nested lambdas below read these locals.
    val zh = zh
    val panel = panel
    val refresh = refresh
    // Fills the screen and pads by the system bar and keyboard insets, so the content stays above
    // an open keyboard.
    Surface(
            modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding(),
    ) {
      Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row {
          // Weight 1f gives the title all the row width the button does not use, pushing Close to
          // the end.
          Text(
                  if (zh) "文章互动" else "Article interactions",
                  modifier = Modifier.weight(1f),
                  style = Tokens.title,
          )
          // Only writes false to panel; hiding the panel is left to whatever reads that state. The
          // 48.dp minimum height keeps the touch target tall enough.
          TextButton(
                  onClick = { panel.value = false },
                  modifier = Modifier.heightIn(min = 48.dp),
          ) { Text(if (zh) "关闭" else "Close") }
        }
        // Weight 1f lets the list take the height left under the header. The same commentsList
        // state also goes to each comment row, so rows can drive this list's scrolling.
        LazyColumn(
                state = commentsList,
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // The action block is always the first item, present even when there are no comments.
          item {
            ArticleSocialActions(
                    app = app,
                    zh = zh,
                    busy = busy,
                    notice = notice,
                    state = state,
                    reply = reply,
                    body = body,
                    uncertainComment = uncertainComment,
                    needsRead = needsRead,
                    pendingAction = pendingAction,
                    login = login,
                    reporting = reporting,
                    reason = reason,
            )
          }
          // A null state gives an empty list, so only the action block and the footer are shown.
          val comments = state.value?.comments ?: emptyList()
          // Keys combine the comment id with its position in the list
          itemsIndexed(comments, key = { index, item -> "${item.id}:$index" }) { index, item ->
            ArticleCommentRow(
                    index = index,
                    item = item,
                    comments = comments,
                    zh = zh,
                    scope = scope,
                    commentsListState = commentsList,
                    app = app,
                    url = url,
                    owner = owner,
                    session = session,
                    reply = reply,
                    busy = busy,
                    uncertainComment = uncertainComment,
                    login = login,
                    notice = notice,
                    reason = reason,
                    body = body,
                    reporting = reporting,
                    needsRead = needsRead,
                    state = state,
            )
          }
          // The footer is always the last item, and it receives the shared refresh counter.
          item {
            ArticleCommentsFooter(
                    zh = zh,
                    state = state,
                    refresh = refresh,
                    busy = busy,
            )
          }
        }
      }
    }
  }
}
