/*
 * Composable screens and helpers for the signed-in member workspace. MemberWorkspace ties a
 * MemberWorkspaceModel to a scope key built from the account, session, language and entry point.
 * It shows a spinner until the model has synced to that key, then renders either public content or
 * the current route inside a saveable state holder. Back navigation and risky actions share one
 * confirmation pair: ask sets the text and action, and the workspace's AlertDialog reads them. The
 * other functions supply bilingual labels through wt, option rows, editor fields and a downsampled
 * preview of a picked image.
 */
package com.dorvaren.android.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.data.EditorField
import com.dorvaren.android.data.MemberUpload

/**
 * Maps a feature key to its screen title in the chosen language; an unknown key is shown as its
 * own title.
 */
internal fun serviceTitle(feature: String, zh: Boolean) = when (feature) {
    "person" -> wt(zh, "会员主页", "Member profile")
    "search" -> wt(zh, "找会员", "Find members")
    "verify" -> wt(zh, "专业资质认证", "Professional verification")
    "requests" -> wt(zh, "好友申请", "Friend requests")
    "friend" -> wt(zh, "好友", "Friends")
    "message" -> wt(zh, "好友私信", "Friend messages")
    "profile" -> wt(zh, "个人资料", "Personal profile")
    "drafts" -> wt(zh, "草稿箱", "Drafts")
    "files" -> wt(zh, "头像与封面", "Avatar and cover")
    "blocked" -> wt(zh, "已屏蔽", "Blocked members")
    "chat" -> wt(zh, "私信", "Chat")
    "products" -> wt(zh, "我的产品", "My products")
    "productFiles" -> wt(zh, "产品文件", "Product files")
    "visitor" -> wt(zh, "访客信息", "Visitors")
    "followers" -> wt(zh, "我的粉丝", "Followers")
    "following" -> wt(zh, "我的关注", "Following")
    "history" -> wt(zh, "浏览历史", "Reading history")
    "favorite" -> wt(zh, "收藏", "Favorites")
    "suggestion" -> wt(zh, "产品建议", "Feedback")
    "notifications" -> wt(zh, "系统消息", "Notifications")
    "news" -> wt(zh, "发布资讯", "Publish news")
    "works" -> wt(zh, "我的作品", "My content")
    "enterpriseProducts" -> wt(zh, "企业产品管理", "Company products")
    "companyFiles" -> wt(zh, "资料管理", "Company documents")
    "receivedLikes" -> wt(zh, "获赞", "Received likes")
    "quote" -> wt(zh, "发布报价", "Submit quote")
    else -> feature
}

@Composable
internal fun MemberWorkspace(app: AppModel, initial: String, initialPeer: Long = 0, close: () -> Unit) {
    val model: MemberWorkspaceModel = viewModel()
    val member: MemberModel = viewModel()
    val zh = app.language == "zh"
    // Any change of account, session version, language, entry feature or peer makes a new key,
    // which reruns the sync. For example, account 7, session 3, "en", "chat" and peer 12 give
    // "7:3:en:chat:12".
    val scope = "${app.account.id}:${app.sessionVersion}:${app.language}:$initial:$initialPeer"
    val saver = rememberSaveableStateHolder()
    // Keyed by scope alone, so sync restarts only when the key string changes.
    LaunchedEffect(scope) { model.sync(scope, initial, app, initialPeer) }
    // Also keyed by contentVersion, so reconciliation reruns when app content changes, even if the
    // scope stays the same.
    LaunchedEffect(scope, app.contentVersion) { model.reconcileContent(app) }
    // The key is Unit, so this effect is set up once while the workspace is in composition and is
    // not restarted by scope changes.
    DisposableEffect(Unit) { MemberWorkspaceDisposable(model) }
    // A non-empty confirmation text shows the dialog; confirming runs the action stored with it.
    val confirmedAction = remember { mutableStateOf<() -> Unit>({}) }
    // An empty string means no dialog is showing.
    val confirmation = remember { mutableStateOf("") }
    // If public content is open, Back only closes it. Otherwise leave decides whether to go back
    // at once or to ask first, counting the unsent message body as unsaved work.
    BackHandler { model.content?.let { model.closeContent() } ?: leave(model, zh, model.message, app, close, confirmation, confirmedAction) }
    // OpenDocument hands back a nullable Uri, which is null when the picker is cancelled, and
    // choose receives it as is.
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { model.choose(app, it) }
    // Until sync records this exact key, the spinner stands in for the screen. This stops a new
    // account or language from briefly showing the previous scope's data.
    if (model.scope != scope) { Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }; return }
    // This check comes after the scope check, so a signed-out user sees the account screen only
    // once the model has synced.
    if (!app.account.signedIn) { AccountScreen(app); return }
    // Open public content covers the whole route view and skips the confirmation dialog below.
    model.content?.let { MemberPublicContent(it, app, model::closeContent); return }
    // The key holds scope, feature and peer, so each route keeps its own saved UI state, which
    // comes back when the same route is shown again.
    saver.SaveableStateProvider("member:${model.scope}:${model.route.feature}:${model.route.peer}") {
        MemberWorkspaceLambda9(model, zh, app, member, close, model.message, confirmation, confirmedAction, files)()
    }
    // In the confirm handler, the text is cleared before the stored action runs. An action that
    // calls ask again therefore leaves its new prompt showing instead of having it wiped.
    if (confirmation.value.isNotEmpty()) AlertDialog(
        { confirmation.value = "" },
        confirmButton = { TextButton({ val action = confirmedAction.value; confirmation.value = ""; action() }, Modifier.testTag("member_confirm")) { Text(wt(zh, "确认", "Confirm")) } },
        dismissButton = { TextButton({ confirmation.value = "" }) { Text(wt(zh, "取消", "Cancel")) } },
        title = { Text(wt(zh, "确认", "Confirm")) },
        text = { Text(confirmation.value) }
    )
}

/** Asks before running [action]: the workspace's dialog shows [message] until confirmed or dismissed. */
internal fun ask(confirmText: MutableState<String>, confirm: MutableState<() -> Unit>, message: String, action: () -> Unit) {
    // This only stores the text and action. The dialog appears on the workspace's next
    // recomposition, and nothing runs until Confirm is pressed.
    confirmText.value = message; confirm.value = action
}

internal fun leave(model: MemberWorkspaceModel, zh: Boolean, body: String, app: AppModel, close: () -> Unit, confirmText: MutableState<String>, confirm: MutableState<() -> Unit>) {
    // model.back is tried first. Only when it returns false is the model closed and the caller's
    // close callback invoked.
    val finish = { if (!model.back(app)) { model.close(); close() } }
    // A running operation is cancelled before leaving; the prompt warns that a write may
    // already have reached the server. A message typed but not sent counts as unsaved work.
    if (model.busy) ask(confirmText, confirm, wt(zh, "取消当前操作并返回？写入结果可能需要重新读取确认。", "Cancel and go back? A write may require refreshing to confirm its result.")) { model.cancelOperation(); finish() }
    else if (model.dirty || body.isNotBlank()) ask(confirmText, confirm, wt(zh, "返回会放弃尚未保存的修改。", "Going back discards unsaved edits."), finish)
    else finish()
}

@Composable
internal fun MemberChoices(list: List<Pair<String, String>>, selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    // The row scrolls sideways, so long option lists stay on one line.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The selected key is marked only by button colour, and each button is at least 48 dp
        // tall.
        list.forEach { TextButton({ onSelect(it.first) }, Modifier.heightIn(min = 48.dp), enabled = enabled) { Text(it.second, color = if (it.first == selected) Tokens.button else Tokens.text) } }
    }
}

@Composable
internal fun MemberEditorField(field: EditorField, enabled: Boolean, change: (String) -> Unit) {
    // A field with no options is free text; otherwise it becomes a dropdown of its options.
    if (field.options.isEmpty()) {
        // Input is cut to field.max, so with max 20 a pasted 25-character string keeps only 20
        // characters. isError can only flag a value that was already longer than max when it
        // arrived, and the counter shows length against max.
        OutlinedTextField(field.value, { change(it.take(field.max)) }, Modifier.fillMaxWidth().testTag("editor_${field.name}"), enabled = enabled, textStyle = Tokens.input, label = { Text(field.label) }, isError = field.value.length > field.max, supportingText = { Text("${field.value.length}/${field.max}") }, keyboardOptions = KeyboardOptions(keyboardType = if (field.type == "number") KeyboardType.Decimal else KeyboardType.Text), singleLine = !field.multiline, minLines = if (field.multiline) 4 else 1, maxLines = if (field.multiline) 12 else 1)
    } else {
        var expanded by remember { mutableStateOf(false) }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(field.label, style = Tokens.hint)
            // Shows the label of the option whose key matches the value, or the raw value when
            // none matches.
            OutlinedButton({ expanded = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) { Text(field.options.firstOrNull { it.first == field.value }?.second ?: field.value) }
            DropdownMenu(expanded, { expanded = false }, Modifier.heightIn(max = 360.dp)) { field.options.forEach { option -> DropdownMenuItem({ Text(option.second) }, { change(option.first); expanded = false }) } }
        }
    }
}

/**
 * Unknown statuses fall through and are shown as their raw code.
 */
internal fun publicationLabel(status: String, zh: Boolean) = when (status) {
    "verification" -> wt(zh, "须完成账户验证", "Account verification required")
    "draft" -> wt(zh, "草稿已保存", "Draft saved")
    "pending" -> wt(zh, "待检查，尚未公开", "Pending checks; not public")
    "published" -> wt(zh, "已公开", "Published")
    "rejected" -> wt(zh, "已退回，请修改", "Returned for changes")
    else -> status
}

@Composable
internal fun SelectedFilePreview(upload: MemberUpload) {
    if (!upload.mime.startsWith("image/")) return
    // Keyed on upload, so decoding happens once per picked file, not on every recomposition.
    val image = remember(upload) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so its null
        // return is ignored.
        BitmapFactory.decodeByteArray(upload.data, 0, upload.data.size, bounds)
        // Double the sample size until both sides fit within 640 px
        var sample = 1
        // For a 3000×2000 image the sample goes 1, 2 (1500×1000), 4 (750×500), then 8 (375×250),
        // where the loop stops. The sample stays a power of two.
        while (bounds.outWidth / sample > 640 || bounds.outHeight / sample > 640) sample *= 2
        // Returns null for undecodable bytes, and the elvis then returns from the composable
        // without drawing anything.
        BitmapFactory.decodeByteArray(upload.data, 0, upload.data.size, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return
    // The preview takes the full width and keeps its height between 120 and 240 dp.
    Image(image.asImageBitmap(), null, Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 240.dp))
}

/**
 * Picks the Chinese text when zh is true, otherwise the English text.
 */
internal fun wt(zh: Boolean, cn: String, en: String) = if (zh) cn else en
