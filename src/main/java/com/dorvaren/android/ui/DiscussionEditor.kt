/*
 * Renders the editor for one community post or short update, keeping all draft, upload and
 * submission state in a DiscussionModel and reading it back on each recomposition. An owner key is
 * built from the account, session, language and key, and it drives a sync effect. The screen shows
 * only a spinner until the model's scope matches that key. Edits, attachment picks, reordering,
 * saving, publishing and reloading all go to the model, and local flags only open dialogs,
 * previews or the published-result screen. Leaving goes through leave, which may ask for
 * confirmation first, and then finish, which hands the draft to the workspace model, clears the
 * discussion and calls the caller's close.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.DiscussionModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.data.DiscussionAttachment
import com.dorvaren.android.data.DiscussionContracts
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.ORIGIN
import com.dorvaren.android.data.ShortUpdate

@Composable
fun DiscussionEditor(app: AppModel, key: Long, discussionModel: DiscussionModel? = null, scope: String? = null, close: () -> Unit) {
    // A passed-in model wins; otherwise viewModel() returns the instance held by the current
    // ViewModelStoreOwner, so screens under the same owner get the same model.
    val discussion: DiscussionModel = discussionModel ?: viewModel()
    val workspace: MemberWorkspaceModel = viewModel()
    val member: MemberModel = viewModel()
    val zh = app.language == "zh"
    // Without an explicit scope the key joins account id, session version, language and key, e.g.
    // "42:3:en:7". A change to any part gives a new key, which restarts the sync effect below and
    // resets resultOpen.
    val owner = scope ?: "${app.account.id}:${app.sessionVersion}:${app.language}:$key"
    // LaunchedEffect cancels the running sync and starts a new one whenever owner changes.
    LaunchedEffect(owner) { discussion.sync(owner, app, key) }
    // Keyed on Unit, so this runs once when the editor enters composition and is not re-created
    // when owner changes.
    DisposableEffect(Unit) { ModelDisposeEffect(discussion) }
    var leaveConfirmation by remember { mutableStateOf(false) }
    var publishConfirmation by remember { mutableStateOf(false) }
    var reloadConfirmation by remember { mutableStateOf(false) }
    // This flag is saveable because the picker result can arrive after the activity is recreated;
    // the callback needs it to know whether the image or video button launched the picker.
    var pickVideo by rememberSaveable { mutableStateOf(false) }
    var privatePreview by remember { mutableStateOf<DiscussionAttachment?>(null) }
    // Keyed on owner, so a new account, session, language or key always starts with the result
    // screen closed.
    var resultOpen by remember(owner) { mutableStateOf(false) }
    // Inside this local function, close names the caller's lambda parameter, not the function
    // itself, so the real exit is passed on to leave and finish.
    fun close() = leave(discussion, owner, workspace, close) { leaveConfirmation = it }
    // Back first closes an open attachment preview and only otherwise takes the leave path.
    BackHandler { if (privatePreview != null) privatePreview = null else close() }
    // The same launcher serves both buttons; pickVideo is read when the result arrives, not when
    // the picker is launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> discussion.choose(app, uri, pickVideo) }
    // While sync has not yet adopted this owner key, nothing of the draft is shown, so stale
    // content from a previous account or language never appears.
    if (discussion.scope != owner) { CircularProgressIndicator(); return }
    val result = discussion.submitted
    // A published result replaces the whole editor, with the link built as
    // "$ORIGIN/<language>/community/posts/<postId>/", e.g. ".../en/community/posts/123/". Its
    // close callback only drops resultOpen and returns to the editor.
    if (resultOpen && result?.publication == "published") {
        MemberPublicContent(MemberContentRoute("community", "$ORIGIN/${app.language}/community/posts/${result.postId}/", discussion.draft.title, result.postId), app, { resultOpen = false }, "submitted-update")
        return
    }
    val chinese = zh
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp).testTag("discussion_editor"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            TextButton({ close() }, modifier = Modifier.heightIn(min = 48.dp).testTag("discussion_back")) { Text(if (chinese) "返回" else "Back") }
            Text(if (discussion.draft.format == "short") if (chinese) "发布动态" else "Post an update" else if (chinese) "发布讨论" else "Create a post", style = Tokens.title)
        }
        // return@Column ends only the form; the dialogs composed after the Column still show.
        if (!app.account.signedIn) { Text(if (chinese) "请先登录" else "Please sign in", style = Tokens.body); return@Column }
        if (discussion.notice.isNotEmpty()) Text(discussion.notice, color = if (discussion.failed) MaterialTheme.colorScheme.error else Tokens.text, style = Tokens.hint)
        result?.let {
            if (it.publication == "published") Button({ resultOpen = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("discussion_view_result")) { Text(if (chinese) "查看发布结果" else "View post") } else Text(if (chinese) "审核通过后，可在个人主页查看。" else "It will appear on your profile after publication.", style = Tokens.hint) }
        // Priority is an unconfirmed result first, then saved (a server id above zero and no local
        // changes), and otherwise unsaved. For example, id 5 with dirty set reads as unsaved.
        if (discussion.submitted == null) Text(text = if (chinese) if (discussion.unconfirmed || discussion.creationUnconfirmed) "结果待核对" else if (discussion.draft.id > 0L && !discussion.dirty) "已保存到账号草稿" else "未保存或附件未完成" else if (discussion.unconfirmed || discussion.creationUnconfirmed) "Result needs confirmation" else if (discussion.draft.id > 0L && !discussion.dirty) "Saved to account drafts" else "Unsaved or attachment incomplete"
            , style = Tokens.hint)
        if (discussion.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text("${discussion.progress}%", style = Tokens.hint)
            TextButton(discussion::cancel, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "取消" else "Cancel") }
        }
        // Every input locks while work runs, while a submit or create result is unconfirmed, and
        // after submission succeeds.
        val editable = !discussion.busy && !discussion.unconfirmed && !discussion.creationUnconfirmed && discussion.submitted == null
        if (discussion.creationUnconfirmed) {
            Text(
                text = if (chinese) {
                    "创建结果未确认，请在账号草稿中核对，避免重复创建。"
                } else {
                    "Creation unconfirmed. Check account drafts to avoid duplicates."
                },
                style = Tokens.body,
            )
            // Clears the editor's model before moving to the drafts list in the member model and
            // selecting tab 4.
            TextButton(
                onClick = {
                    discussion.clear()
                    member.open("workspace:drafts")
                    app.selectTab(4)
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(if (chinese) "打开账号草稿" else "Open account drafts")
            }
        }
        // Short updates have no title field. Each change is dropped if the model's scope has moved
        // away from this owner.
        if (discussion.draft.format != "short") OutlinedTextField(discussion.draft.title, { if (discussion.scope == owner) discussion.edit(it) }, enabled = editable, label = { Text(if (chinese) "标题" else "Title") }, textStyle = Tokens.input, modifier = Modifier.fillMaxWidth().testTag("discussion_title"))
        var menu by remember { mutableStateOf(false) }
        OutlinedButton({ menu = true }, enabled = editable, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(app.dictionary.label("discussion_category", discussion.draft.category, if (app.language == "zh") "请选择分类" else "Choose a category")) }
        // The three-argument edit keeps title and body and replaces only the category.
        DropdownMenu(menu, { menu = false }) { app.dictionary.options("discussion_category").forEach { DropdownMenuItem({ Text(app.dictionary.label("discussion_category", it.value, it.displayName)) }, { discussion.edit(discussion.draft.title, discussion.draft.body, it.value); menu = false }) } }
        // For short updates, the count is in code points, so an emoji made of a surrogate pair
        // counts once. A change that would exceed 1000 is ignored whole, not truncated, e.g.
        // pasting into 990 to reach 1005 leaves the body unchanged. A valid short body also
        // replaces the title with ShortUpdate.title of the text.
        OutlinedTextField(discussion.draft.body, { if (discussion.scope == owner && (discussion.draft.format != "short" || it.codePointCount(0, it.length) <= 1000)) discussion.edit(if (discussion.draft.format == "short" && ShortUpdate.valid(it)) ShortUpdate.title(it) else discussion.draft.title, it) }, enabled = editable, label = { Text(if (discussion.draft.format == "short") if (chinese) "动态内容（1000字以内）" else "Update, up to 1,000 characters" else if (chinese) "正文" else "Body") }, textStyle = Tokens.input, maxLines = 12, minLines = 6, modifier = Modifier.fillMaxWidth().testTag("discussion_body"))
        Text(if (discussion.draft.format == "short") if (chinese) "最多3张图片或1个MP4视频；图片20MB，视频100MB。系统自动检查，通过后立即发布。" else "Up to3 images or1 MP4. Images20MB; video100MB. Automatic checks apply; passing updates publish immediately." else if (chinese) "最多3张图片或1个MP4视频；图片20MB，视频100MB。" else "Up to3 images or1 MP4. Images20MB; video100MB.", style = Tokens.hint)
        Row(verticalAlignment = Alignment.Top) {
            // pickVideo is set before launch so the callback classifies the file, and the MIME
            // filter limits the picker to JPEG, PNG and WebP.
            OutlinedButton({ pickVideo = false; picker.launch(arrayOf("image/jpeg", "image/png", "image/webp")) }, enabled = editable && discussion.pending == null && DiscussionContracts.canAdd(discussion.media, false), modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "添加图片" else "Add image") }
            OutlinedButton({ pickVideo = true; picker.launch(arrayOf("video/mp4")) }, enabled = editable && discussion.pending == null && DiscussionContracts.canAdd(discussion.media, true), modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "添加视频" else "Add video") }
        }
        // The list index is what reorder receives, so it must match the order of discussion.media.
        discussion.media.forEachIndexed { index, item ->
            Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (item.url.isNotEmpty() && item.mime.startsWith("image/")) PrivateImage(item.url, if (chinese) "帖子附件" else "Post attachment")
                // Size uses integer division, so 1500 bytes shows as 1KB and anything under 1024
                // shows 0KB. Only the "uploading" status gets the incomplete label.
                Text("${index + 1} · ${item.bytes / 1024}KB · ${if (item.status == "uploading") if (chinese) "上传未完成" else "Upload incomplete" else if (chinese) "已上传" else "Uploaded"}", style = Tokens.metadata)
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
                    if (item.url.isNotEmpty()) TextButton({ privatePreview = item }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "预览" else "Preview") }
                    // Moving up is disabled on the first item and moving down on the last, so
                    // reorder never gets a move past either end.
                    TextButton({ discussion.reorder(app, index, -1) }, enabled = editable && discussion.pending == null && index > 0, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "前移" else "Move up") }
                    TextButton({ discussion.reorder(app, index, 1) }, enabled = editable && discussion.pending == null && index < discussion.media.lastIndex, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "后移" else "Move down") }
                    // Removal goes by token rather than index and, unlike reordering, stays
                    // available while an upload is pending.
                    TextButton({ discussion.remove(app, item.token) }, enabled = editable, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "移除" else "Remove") }
                }
            }
        }
        // A pending upload blocks new attachments, reordering and publishing until it is retried
        // or discarded.
        if (discussion.pending != null) {
            Text(if (chinese) "上传未完成，当前文件及进度保留在本次会话。" else "Upload incomplete. File and progress retained for this session.", style = Tokens.hint)
            Row(verticalAlignment = Alignment.Top) {
                TextButton({ discussion.retry(app) }, enabled = editable, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "重试上传" else "Retry upload") }
                TextButton({ discussion.discardPending(app) }, enabled = editable, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "放弃附件" else "Discard") }
            }
        }
        if (discussion.submitted == null) {
            Button({ discussion.save(app) }, enabled = editable, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("discussion_save")) { Text(if (chinese) "保存到账号草稿" else "Save to account drafts") }
            // This button is not tied to editable: while a result is unconfirmed it stays enabled
            // and calls submit directly to query the outcome. Otherwise it opens the publish
            // dialog, and it is disabled while any attachment is uploading or rejected.
            Button({ if (discussion.unconfirmed) discussion.submit(app) else publishConfirmation = true }, enabled = !discussion.busy && discussion.pending == null && !discussion.creationUnconfirmed && (discussion.unconfirmed || discussion.media.none { it.status == "uploading" || it.status == "rejected" }), modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("discussion_submit")) { Text(if (discussion.unconfirmed) if (chinese) "查询发布结果" else "Query result" else if (discussion.draft.format == "short") if (chinese) "发布动态" else "Post update" else if (chinese) "提交审核发布" else "Publish") }
        }
        // Reload appears only for drafts with a server id. With local changes it asks first, since
        // reloading replaces them.
        if (discussion.draft.id > 0L) TextButton(onClick = { if (discussion.dirty) reloadConfirmation = true else discussion.reload(app) }, enabled = !discussion.busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (chinese) "重新读取账号草稿" else "Reload account draft") }
    }
    // Both buttons leave the editor. Only the dismiss button cancels the running work first; the
    // confirm button leaves any running transfer going.
    if (leaveConfirmation) AlertDialog({ leaveConfirmation = false }, { TextButton({ leaveConfirmation = false; finish(discussion, owner, workspace, close) }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "确认返回" else "Confirm") } }, dismissButton = { TextButton({ leaveConfirmation = false; discussion.cancel(); finish(discussion, owner, workspace, close) }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "停止上传并返回" else "Stop uploads and return") } }, title = { Text(if (chinese) "离开编辑？" else "Leave the editor?") }, text = { Text(if (chinese) "当前操作结果未知，返回后仍按服务端实际结果拉取，界面不会显示失败或已发布。" else "The current operation may be in an unknown state. Returning will pull the recognized actual result, so the editor will not show failure or success before confirmation.") })
    // Submission starts only from this confirm button, which is disabled while other work is
    // running.
    if (publishConfirmation) AlertDialog({ publishConfirmation = false }, { Button({ publishConfirmation = false; discussion.submit(app) }, enabled = !discussion.busy, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "确认发布" else "Publish") } }, dismissButton = { TextButton({ publishConfirmation = false }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "取消" else "Cancel") } }, title = { Text(if (chinese) "确认提交审核发布" else "Confirm publication") }, text = { Text(if (chinese) "服务器可能拒绝、重复或延迟处理最终结果。可在草稿或发布结果页核对。关闭应用不会停止它。" else "The server may reject, duplicate, or delay the final result. The draft or result page can be checked. Closing the app does not stop it.") })
    if (reloadConfirmation) AlertDialog({ reloadConfirmation = false }, { TextButton({ reloadConfirmation = false; discussion.reload(app) }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "重新读取" else "Reload") } }, dismissButton = { TextButton({ reloadConfirmation = false }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (chinese) "取消" else "Cancel") } }, title = { Text(if (chinese) "放弃未保存的修改？" else "Discard unsaved changes?") }, text = { Text(if (chinese) "重新读取会覆盖当前未保存的内容。" else "Reloading replaces the unsaved content.") })
    // The preview is drawn after the editor and the dialogs, and closing it clears privatePreview,
    // the same state Back checks first.
    privatePreview?.let { PrivateMediaPanel(it, chinese) { privatePreview = null } }
}

// Asks for confirmation while work is running or changes are unsaved, otherwise returns directly.
private fun leave(discussion: DiscussionModel, owner: String, workspace: MemberWorkspaceModel, close: () -> Unit, state: (Boolean) -> Unit) {
    // state(true) raises the leave dialog; with no running work and no unsaved changes the editor
    // closes at once.
    if (discussion.busy || discussion.dirty) state(true) else finish(discussion, owner, workspace, close)
}

/**
 * Hands the draft to the workspace model, clears the discussion model and closes the editor, in
 * that order.
 */
private fun finish(discussion: DiscussionModel, owner: String, workspace: MemberWorkspaceModel, close: () -> Unit) {
    // If the model has not yet adopted this owner key, nothing is reported or cleared and the
    // editor stays open.
    if (discussion.scope != owner) return
    // Reads the draft and the submitted flag before clear, so the workspace receives them as they
    // stood when the editor was left.
    workspace.discussionReturned(discussion.draft, discussion.submitted != null)
    discussion.clear()
    close()
}
