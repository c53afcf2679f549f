package com.dorvaren.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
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
    val requester = remember { FocusRequester() }
    val showMention = remember { mutableStateOf(false) }
    val showTopic = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { model.selectImage(app, it) }
    // Short wait before focusing; focus is skipped when the draft is uncertain.
    LaunchedEffect(Unit) {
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
        // Kept only while the dialog is open, so each new topic starts empty.
        val topic = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showTopic.value = false },
            confirmButton = { TopicConfirmButton(model, draft, topic, showTopic, zh) },
            dismissButton = { TextButton(onClick = { showTopic.value = false }) { TopicDismissLabel(zh) } },
            title = { Text(if (zh) "添加话题" else "Add topic") },
            text = { OutlinedTextField(topic.value, { topic.value = it.replace("#", "").replace("\n", "").take(30) }, placeholder = { TopicLabel(zh) }) }
        )
    }
    if (showMention.value) {
        ReaderMentionPicker(app, { showMention.value = false }) {
            // At most five mentions, and each member only once.
            if (draft.mentions.size < 5 && draft.mentions.none { id -> id.first == it.id }) {
                // The name goes into the body padded with spaces, and the id-name pair is stored
                // separately so the mention does not depend on parsing the text.
                model.edit(draft.body + " @${it.name} ", mentions = draft.mentions + (it.id to it.name))
            }
            // Closes the picker even when the mention was refused by the limit or duplicate check.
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
    val id = app.account.id
    val sessionVersion = app.sessionVersion
    // Re-keyed on query, account and session, so each keystroke or account change cancels the
    // running search and starts over; the delay below acts as the debounce.
    LaunchedEffect(query.value, id, sessionVersion) {
        // Clear old results first so a changed query never shows rows from the previous search.
        rows.value = emptyList()
        // Queries shorter than two trimmed characters never reach the server and leave the list
        // empty.
        if (query.value.trim().length < 2) return@LaunchedEffect
        // Debounce typing before searching.
        delay(300)
        busy.value = true
        failed.value = false
        try {
            val page = app.readMember(MemberQuery("search", app.language, query.value.trim()))
            // Ignore results if the account or session changed while loading; never offer the user themselves.
            if (app.account.id == id && app.sessionVersion == sessionVersion) rows.value = page.items.filter { it.id != id }
        } catch (e: CancellationException) {
            // Rethrow cancellation so a newer keystroke can stop this search; the generic catch
            // below would otherwise treat it as a load failure.
            throw e
        } catch (_: Exception) {
            failed.value = true
        } finally {
            busy.value = false
        }
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { MentionCancelLabel(zh) } },
        title = { Text(if (zh) "提及会员" else "Mention a member") },
        text = {
            Column {
                // Input is capped at 80 characters before it reaches the search.
                OutlinedTextField(query.value, { query.value = it.take(80) }, modifier = Modifier.testTag("reader_mention_query"), label = { MentionQueryLabel(zh) })
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (failed.value) Text(if (zh) "读取失败，请重试" else "Could not load members")
                LazyColumn(Modifier.heightIn(max = 260.dp)) {
                    // Keyed by member id, so each id must be unique within a page.
                    items(rows.value, key = { it.id }) { row -> MentionItem(row, onSelect) }
                }
                // Shown only after a finished, successful search of two or more trimmed characters
                // that came back empty, so it is not shown while typing or loading.
                if (!busy.value && !failed.value && query.value.trim().length >= 2 && rows.value.isEmpty()) Text(if (zh) "未找到可提及的会员" else "No members found")
            }
        }
    )
}
