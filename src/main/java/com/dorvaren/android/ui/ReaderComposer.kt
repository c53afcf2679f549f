/*
 * Shows a bottom sheet for writing a comment on the draft held by ReaderModel, plus dialogs for
 * adding a topic and mentioning a member. ReaderComposer keeps the state that lives only in the UI
 * (focus requester, dialog flags, expanded size and the image picker launcher) and passes it to
 * ReaderComposerBody. The body reads the draft and model flags and sends every change back through
 * model.edit, selectImage, retryImage, cancelPendingImage or submit. The topic and mention dialogs
 * append markers to the body text. The mention picker also runs a debounced member search through
 * app.readMember.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.focusRequester
import com.dorvaren.android.data.ReaderDraft
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.ReaderModel
import com.dorvaren.android.data.MemberQuery
import com.dorvaren.android.data.MemberRow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun ReaderComposer(app: AppModel, model: ReaderModel, close: () -> Unit) {
    val zh = app.language == "zh"
    val draft = model.draft
    // Remembered so the focus request in the effect below reaches the same text field across
    // recompositions.
    val requester = remember { FocusRequester() }
    val showMention = remember { mutableStateOf(false) }
    val showTopic = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    // GetContent hands back a nullable Uri, and it is passed to model.selectImage as is, so a
    // cancelled pick also reaches the model.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { model.selectImage(app, it) }
    // Keyed on Unit, so this runs once each time the sheet enters composition.
    LaunchedEffect(Unit) {
        // Waits briefly before focusing. An uncertain draft is skipped because its text field is
        // disabled: editable is false.
        delay(200)
        if (!draft.uncertain) requester.requestFocus()
    }
    ModalBottomSheet(
        onDismissRequest = close,
        modifier = Modifier.imePadding().semantics { testTagsAsResourceId = true }.testTag("reader_composer"),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        ReaderComposerBody(draft, model, zh, requester, app, launcher, showMention, showTopic, expanded)
    }
    if (showTopic.value) {
        // Remembered inside the if, so the topic text is dropped when the dialog closes and starts
        // empty on each opening.
        val topic = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showTopic.value = false },
            confirmButton = { TopicConfirmButton(model, draft, topic, showTopic, zh) },
            dismissButton = { TextButton(onClick = { showTopic.value = false }) { CancelLabel(zh).invoke(this) } },
            title = { Text(if (zh) "添加话题" else "Add topic") },
            text = { OutlinedTextField(topic.value, { topic.value = it.replace("#", "").replace("\n", "").take(30) }, placeholder = { TopicLabel(zh) }) }
        )
    }
    if (showMention.value) {
        ReaderMentionPicker(app, { showMention.value = false }) {
            // At most five mentions, and each member only once.
            if (draft.mentions.size < 5 && draft.mentions.none { id -> id.first == it.id }) {
                // The body text and the mentions list change together but are stored apart, so
                // editing the @name out of the text later leaves its pair in mentions. A rejected
                // pick still closes the picker below.
                model.edit(draft.body + " @${it.name} ", mentions = draft.mentions + (it.id to it.name))
            }
            showMention.value = false
        }
    }
}

@Composable
private fun ReaderMentionPicker(app: AppModel, close: () -> Unit, onSelect: (MemberRow) -> Unit) {
    val zh = app.language == "zh"
    val query = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf<List<MemberRow>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // The account id and session version are captured at composition so the result check below can
    // compare them with the live values.
    val id = app.account.id
    val sessionVersion = app.sessionVersion
    // A change to any key cancels and restarts this effect, and that restart is what makes the
    // delay below a debounce: each keystroke within 300 ms cancels the pending search.
    LaunchedEffect(query.value, id, sessionVersion) {
        // Rows are cleared before the length check, so shortening the query to one character
        // empties the list at once.
        rows.value = emptyList()
        // A query of "a " trims to one character, so no search is made.
        if (query.value.trim().length < 2) return@LaunchedEffect
        // Debounce typing before searching.
        delay(300)
        // busy is set only after the delay, so the progress bar shows during the request and not
        // while the user is still typing.
        busy.value = true
        failed.value = false
        try {
            val page = app.readMember(MemberQuery("search", app.language, query.value.trim()))
            // Ignore results if the account or session changed while loading; never offer the user themselves.
            if (app.account.id == id && app.sessionVersion == sessionVersion) rows.value = page.items.filter { it.id != id.toLong() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted effect stops quietly instead of marking the
            // search as failed.
            throw e
        } catch (_: Exception) {
            failed.value = true
        } finally {
            busy.value = false
        }
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { CancelLabel(zh).invoke(this) } },
        title = { Text(if (zh) "提及会员" else "Mention a member") },
        text = {
            Column {
                // Queries are capped at 80 characters.
                OutlinedTextField(query.value, { query.value = it.take(80) }, modifier = Modifier.testTag("reader_mention_query"), label = { MentionQueryLabel(zh) })
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (failed.value) Text(if (zh) "读取失败，请重试" else "Could not load members")
                LazyColumn(Modifier.heightIn(max = 260.dp)) {
                    // Rows are keyed by member id, so each id may appear only once in a page.
                    items(rows.value, key = { it.id }) { row -> MentionItem(row, onSelect) }
                }
                // The empty-result text shows only when idle, error-free and the query is long
                // enough. This keeps it apart from the loading and failure states.
                if (!busy.value && !failed.value && query.value.trim().length >= 2 && rows.value.isEmpty()) Text(if (zh) "未找到可提及的会员" else "No members found")
            }
        }
    )
}

/**
 * The composer sheet: the reply target, the text, the draft's images and a failed upload, then the
 * picture, mention, topic and repost tools and the send button.
 */
@Composable
private fun ReaderComposerBody(
    draft: ReaderDraft,
    model: ReaderModel,
    zh: Boolean,
    requester: FocusRequester,
    app: AppModel,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    showMention: MutableState<Boolean>,
    showTopic: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
) {
    // While sending, or while the last send is unconfirmed, the text, images, reply, mention,
    // topic and repost controls are locked.
    val editable = !model.busy && !draft.uncertain
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A reply value of 0 means no reply target. Cancel resets it to 0, and that hides this
        // row.
        if (draft.reply > 0) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (zh) "回复评论 #${draft.reply}" else "Reply to comment #${draft.reply}", Modifier.weight(1f))
            TextButton({ model.edit(reply = 0) }, enabled = editable) { CancelLabel(zh).invoke(this) }
        }
        OutlinedTextField(
            draft.body,
            { model.edit(it) },
            Modifier.fillMaxWidth().heightIn(min = if (expanded.value) 240.dp else 96.dp).focusRequester(requester).testTag("reader_comment_body"),
            enabled = editable,
            placeholder = { Text(if (zh) "写下你的评论" else "Write a comment") },
        )
        draft.images.forEach { image ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                PrivateImage(image.url, if (zh) "评论图片" else "Comment image", Modifier.weight(1f).heightIn(max = 120.dp))
                // The image is removed from the list by equality, so equal entries would all be
                // removed.
                TextButton({ model.edit(images = draft.images - image) }, enabled = editable) { Text(if (zh) "移除" else "Remove") }
            }
        }
        // Retry and Cancel depend only on busy, not on editable, so they stay usable while the
        // draft is uncertain.
        if (model.pendingImage != null) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (zh) "图片未上传" else "Image not uploaded", Modifier.weight(1f))
            TextButton({ model.retryImage(app) }, enabled = !model.busy) { Text(if (zh) "重试" else "Retry") }
            TextButton(model::cancelPendingImage, enabled = !model.busy) { CancelLabel(zh).invoke(this) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With two images and none pending the picker is enabled. A third image, or any
            // pending upload, disables it.
            TextButton({ launcher.launch("image/*") }, enabled = editable && draft.images.size < 3 && model.pendingImage == null) { Text(if (zh) "图片" else "Image") }
            // Disabled at five mentions, matching the limit checked when a member is picked.
            TextButton({ showMention.value = true }, enabled = editable && draft.mentions.size < 5) { Text("@") }
            TextButton({ showTopic.value = true }, enabled = editable) { Text("#") }
            // The expand toggle is never disabled; it only changes the field height.
            TextButton({ expanded.value = !expanded.value }) { Text(if (expanded.value) (if (zh) "收起" else "Less") else (if (zh) "展开" else "More")) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(draft.repost, { model.edit(repost = it) }, enabled = editable)
            Text(if (zh) "同时转发" else "Also repost", Modifier.weight(1f))
            // Send ignores uncertain, so an unconfirmed draft can be resent. A body of " a " trims
            // to one character and keeps the button disabled.
            Button({ model.submit(app) }, Modifier.testTag("reader_comment_submit"), enabled = !model.busy && draft.body.trim().length >= 2) {
                Text(if (zh) "发布" else "Send")
            }
        }
        if (draft.uncertain) Text(if (zh) "结果未确认，可重新发送" else "Outcome unconfirmed; send again", style = Tokens.hint)
        if (model.notice.isNotEmpty()) Text(model.notice, Modifier.testTag("reader_composer_notice"), style = Tokens.hint)
    }
}

/** Adds the typed topic to the text as #topic#. */
@Composable
private fun TopicConfirmButton(model: ReaderModel, draft: ReaderDraft, topic: MutableState<String>, showTopic: MutableState<Boolean>, zh: Boolean) {
    // Appends the topic wrapped in # with a space on each side. The field has already stripped #
    // and line breaks, and a blank topic keeps the button disabled.
    TextButton(onClick = {
        model.edit(draft.body + " #${topic.value}# ")
        showTopic.value = false
    }, enabled = topic.value.isNotBlank()) { Text(if (zh) "添加" else "Add") }
}

@Composable
private fun TopicLabel(zh: Boolean) = Text(if (zh) "话题名称" else "Topic")

@Composable
private fun MentionQueryLabel(zh: Boolean) = Text(if (zh) "搜索会员" else "Search members")

@Composable
private fun LazyItemScope.MentionItem(row: MemberRow, onSelect: (MemberRow) -> Unit) {
    // The LazyItemScope receiver is what makes fillParentMaxWidth available. The test tag includes
    // the member id, so each row can be found on its own.
    ListItem(headlineContent = { Text(row.name) }, modifier = Modifier.fillParentMaxWidth().clickable { onSelect(row) }.testTag("reader_mention_${row.id}"))
}
