/*
 * Renders the social controls for one learning item (like, save, comments, share link and resource
 * link) on top of a shared LearningSocialModel. The model is synced whenever the URL, account id
 * or session version changes, and it is reset when the URL changes or the panel leaves
 * composition. Model state is shown only while the model's scope matches the current account,
 * session and URL. Actions that need sign-in open a full-screen login dialog instead. That dialog
 * closes itself once the account reports signed in.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dorvaren.android.AppModel
import com.dorvaren.android.LearningSocialModel
import com.dorvaren.android.data.LearningDetail
import com.dorvaren.android.data.LearningSocialContract

@Composable
fun LearningSocialPanel(app: AppModel, detail: LearningDetail) {
    // The key is fixed, so every item shown under the same ViewModelStoreOwner shares one model
    // instance. That sharing is why the scope check on the snapshot below is needed.
    val model = viewModel<LearningSocialModel>(key = "learning-social")
    val url = detail.item.url
    // Any language other than "zh" gets English labels.
    val english = app.language != "zh"
    val clipboard = LocalClipboardManager.current
    // Keyed on url, so the open dialogs and the local notice start cleared for each new item.
    var comments by remember(url) { mutableStateOf(false) }
    var login by remember(url) { mutableStateOf(false) }
    var notice by remember(url) { mutableStateOf("") }
    // For example, account 7, session 3 and URL u give "7:3:u". Until model.scope equals this
    // string, the snapshot is null and the state-dependent buttons stay disabled.
    val sessionScope = "${app.account.id}:${app.sessionVersion}:$url"
    LaunchedEffect(url, app.account.id, app.sessionVersion) { model.sync(url, app) }
    // Keyed only on signedIn, so a successful sign-in closes the login dialog without further user
    // action.
    LaunchedEffect(app.account.signedIn) { if (app.account.signedIn) login = false }
    // Clears the previous item's state from the shared model when the URL changes or the panel is
    // removed.
    DisposableEffect(url) { onDispose { model.reset() } }
    // Only show state loaded for the current account, session and URL.
    val snapshot = model.takeIf { it.scope == sessionScope }?.state
    // Signed-out users get the login dialog; nothing is sent to the model for them.
    fun act(action: String) {
        if (!app.account.signedIn) login = true else model.action(app, action)
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // The choice between like and unlike is read from the current snapshot. Disabling
            // while snapshot is null stops a toggle being computed from unknown state.
            TextButton(onClick = { act(if (snapshot?.liked == true) "unlike" else "like") }, enabled = !model.busy && snapshot != null, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("learning_like")) {
                // Shows "—" while counts are not yet loaded for this scope.
                Text("${if (snapshot?.liked == true) if (english) "Liked " else "已赞 " else if (english) "Like " else "点赞 "}${snapshot?.likes ?: "—"}")
            }
            TextButton(onClick = { act(if (snapshot?.saved == true) "unfavorite" else "favorite") }, enabled = !model.busy && snapshot != null, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("learning_save")) {
                Text(if (snapshot?.saved == true) if (english) "Saved" else "已收藏" else if (english) "Save" else "收藏")
            }
            // Not gated on the snapshot, so the dialog can open with an empty list and a "—"
            // count.
            TextButton(onClick = { comments = true }, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("learning_comments")) {
                Text("${if (english) "Comments " else "评论 "}${snapshot?.comments ?: "—"}")
            }
        }
        Row {
            // Copies the item's own URL, not a value returned by the model.
            TextButton(onClick = { clipboard.setText(AnnotatedString(url)); notice = if (english) "Public link copied" else "公开链接已复制" }, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("learning_share")) { Text(if (english) "Copy share link" else "复制分享链接") }
            if (detail.download.isNotEmpty()) {
                // Any exception from the download contract is swallowed, leaving the clipboard and
                // notice unchanged.
                TextButton(onClick = {
                    runCatching { LearningSocialContract.download(detail) }
                        .onSuccess { returnedUrl -> clipboard.setText(AnnotatedString(returnedUrl)); notice = if (english) "Download link copied; learning site checks access" else "下载链接已复制，权限由学习站核验" }
                }, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("learning_download")) { Text(if (english) "Copy resource link" else "复制资料下载链接") }
            }
        }
        // The panel's local notice and the model's notice are separate and can both appear.
        if (notice.isNotEmpty()) Text(notice, modifier = Modifier.padding(horizontal = 12.dp), style = Tokens.hint)
        if (model.notice.isNotEmpty()) Text(model.notice, modifier = Modifier.padding(horizontal = 12.dp), style = Tokens.hint)
        if (model.error.isNotEmpty()) {
            // The error text doubles as a retry button that reloads from the start (no more flag).
            TextButton(onClick = { model.load(app) }, enabled = !model.busy, modifier = Modifier.heightIn(min = 48.dp)) { Text(model.error) }
        }
    }
    if (comments) Dialog(onDismissRequest = { comments = false }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            Column(Modifier.padding(16.dp)) {
                Row {
                    Text("${if (english) "Comments " else "评论 "}${snapshot?.comments ?: "—"}", Modifier.weight(1f), style = Tokens.title)
                    TextButton({ comments = false }, Modifier.heightIn(min = 48.dp)) { Text(if (english) "Close" else "关闭") }
                }
                LazyColumn(Modifier.weight(1f).testTag("learning_comment_list")) {
                    // Comment ids must be unique, since duplicate LazyColumn keys throw at
                    // runtime.
                    items(snapshot?.items.orEmpty(), key = { it.id }) { comment ->
                        Column(Modifier.padding(vertical = 8.dp)) {
                            Text("${comment.name} · ${comment.time}", style = Tokens.metadata)
                            Text(comment.body, style = Tokens.body)
                        }
                    }
                    // The paging button appears only when the snapshot says more comments exist,
                    // and it appends through load with more = true.
                    if (snapshot?.hasMore == true) item {
                        TextButton({ model.load(app, more = true) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("learning_comments_more"), enabled = !model.busy) { Text(if (english) "More comments" else "更多评论") }
                    }
                }
                if (model.notice.isNotEmpty()) Text(model.notice, style = Tokens.hint)
                if (model.error.isNotEmpty()) Text(model.error, style = Tokens.hint)
                // Input is disabled by model.frozen, while submission below is disabled by busy or
                // a missing snapshot; the two conditions are independent.
                OutlinedTextField(model.text, model::text, Modifier.fillMaxWidth().testTag("learning_comment_input"), enabled = !model.frozen, label = { Text(if (english) "Comment" else "评论") })
                // Routed through act so that signed-out users are sent to login instead of
                // submitting.
                TextButton({ act("comment") }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("learning_comment_submit"), enabled = !model.busy && snapshot != null) { Text(if (english) "Submit comment" else "提交评论") }
            }
        }
    }
    if (login) Dialog(onDismissRequest = { login = false }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            // Shell switching is a no-op from inside this dialog.
            LoginScreen(app, onBack = { login = false }, onSwitchShell = {})
        }
    }
}
