/*
 * Renders the body of the community reader sheet and switches on panel.value. In "share" mode with
 * a post, it shows the title plus system-share and copy-link buttons, then returns early.
 * Otherwise it shows one text composer used for both comments and reports. Length caps, minimum
 * lengths and reply rules feed canSubmit, which enables a submit button that sends either a report
 * reason or a comment body with its parent id through model.act.
 */
package com.dorvaren.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityComment
import com.dorvaren.android.data.CommunityPost

@Composable internal fun ColumnScope.CommunityReaderContent(
    post: CommunityPost?,
    context: Context,
    zh: Boolean,
    model: CommunityModel,
    clipboard: ClipboardManager,
    panel: MutableState<String>,
    text: MutableState<String>,
    reply: CommunityComment?,
    app: AppModel,
    replyId: MutableLongState,
) {
    if (panel.value == "share" && post != null) { // 分享面板：系统分享与复制链接为两个独立按钮。
        // The lambda is rebuilt when context, post, zh or model changes. A failing startActivity
        // is caught and reported through model.inform instead of crashing.
        val share: () -> Unit = remember(context, post, zh, model) { {
            runCatching {
                context.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${post.title}\n${post.url}"),
                    ct(zh, "分享至", "Share to"),
                ))
            }.onFailure { model.inform("无法打开分享面板，请重试", "Unable to open sharing. Retry") }
        } }
        Text(post.title, style = Tokens.title)
        TextButton(share, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("community_system_share")) { CommunityReaderShareContent(zh) }
        val copy = remember(clipboard, post, model, panel) { {
            // Clearing panel.value leaves the share branch on the next recomposition, which closes
            // the share view after copying.
            clipboard.setText(AnnotatedString(post.url)); model.inform("公开链接已复制", "Public link copied"); panel.value = ""
        } }
        TextButton(copy, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("community_copy_link")) { CommunityReaderCopyContent(zh) }
        // Returning here keeps the composer from rendering under the share buttons.
        return
    }
    // Input is truncated rather than rejected: a 5,000-character paste keeps 4,000 characters when
    // composing and 1,000 when reporting.
    OutlinedTextField(text.value, { text.value = it.take(if (panel.value == "report") 1_000 else 4_000) },
        Modifier.fillMaxWidth().heightIn(min = 160.dp).testTag("community_composer"),
        placeholder = { ComposerPlaceholder(zh, panel) })
    reply?.let { Text(it.body, style = Tokens.hint, maxLines = 3, overflow = TextOverflow.Ellipsis) }
    if (model.notice.isNotEmpty()) Text(model.notice, style = Tokens.hint, color = Tokens.button)
    if (panel.value == "compose" && replyId.longValue > 0 && reply == null) Text(ct(zh, "回复对象暂不可见，请重新选择", "Reply target unavailable. Select it again"), style = Tokens.hint)
    // A report needs at least 10 trimmed characters and a comment at least 2. A replyId of 0 means
    // a top-level comment. Otherwise the target must be loaded, allow replies and have depth 0–2,
    // so a depth-3 target blocks submit.
    val canSubmit = !model.actionBusy && text.value.trim().length >= (if (panel.value == "report") 10 else 2)
        && (panel.value == "report" || replyId.longValue == 0L || (reply?.canReply == true && reply.depth < 3))
    // The state holders are captured, so text and replyId are read at click time, and a top-level
    // comment sends parent "0".
    val submit = remember(model, app, panel, text, replyId) { {
        if (panel.value == "report") model.act(app, "report", mapOf("reason" to text.value)) else model.act(app, "comment", mapOf("body" to text.value, "parent" to replyId.longValue.toString()))
    } }
    Button(submit, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("community_submit"), enabled = canSubmit) { CommunityReaderSubmitContent(model,zh,app) }
}
