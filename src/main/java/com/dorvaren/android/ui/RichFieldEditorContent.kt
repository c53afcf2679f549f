/*
 * Opens a rich field's wire value as a RichDocument in a full-screen dialog, lists its text
 * segments followed by its media, and on save hands the document's result markup to apply.
 * RichFieldEditor owns the shared state: version, which the content reads to recompute segments
 * and the save check, and discard, which raises a confirmation dialog. Closing from the dialog's
 * dismiss and from the close button both go through submitRichField, which closes directly only
 * when the document is not dirty. A null document, from a missing value or one RichDocument.open
 * rejects, shows a notice instead of segments and keeps Save disabled.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorvaren.android.data.EditorField
import com.dorvaren.android.data.RichDocument

@Composable
internal fun RichFieldEditorContent(
    document: RichDocument?,
    version: MutableIntState,
    close: () -> Unit,
    field: EditorField,
    apply: (String) -> Unit,
    discard: MutableState<Boolean>
) {
    Column(Modifier.fillMaxSize()) {
        // Saving is only allowed when the result still passes the submit check; any failure counts as not savable
        val canSave = remember(version.intValue, document) { document != null && runCatching { RichDocument.safeToSubmit(document.result()) }.getOrDefault(false) }
        Row {
            // Routes through submitRichField, so a dirty document raises the discard prompt
            // instead of closing at once.
            val requestClose = remember(document, close) { { submitRichField(document, close, discard) } }
            TextButton(requestClose, Modifier.heightIn(min = 48.dp)) { Icon(Icons.Default.Close, "关闭 / Close") }
            Text(field.label, Modifier.weight(1f).padding(vertical = 12.dp), style = Tokens.title)
            // Save applies the current result and then closes without the dirty check, since the
            // edits are being kept; it is enabled only while canSave holds.
            val save = remember(document, apply, close) { { if (document != null) { apply(document.result()); close() } } }
            TextButton(save, Modifier.heightIn(min = 48.dp), enabled = canSave) { Text("保存 / Save") }
        }
        // Shown only when a document exists but its result fails the submit check; a null document
        // gets the notice below instead.
        if (document != null && !canSave) Text("请保留至少一段文字，避免服务端清空媒体 / Keep some text to retain media", style = Tokens.hint)
        if (document == null) Text("原文结构暂不支持编辑；原内容已保留。\nThis structure cannot be edited here; the original is retained.", Modifier.padding(16.dp), style = Tokens.body)
        else {
            // Segments are re-read from the document only when version changes.
            val segments = remember(version.intValue) { document.segments() }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { Spacer(Modifier.height(0.dp)) }
                // Keying by segment id keeps each item's state tied to its segment rather than its
                // position when segments are added or removed.
                items(segments.size, key = { segments[it].id }) { RichSegmentItem(segments, document, version)(this, it) }
                // Media is read on every composition of the list and placed after all segments,
                // keyed by index only.
                val media = document.media()
                items(media.size) { RichMediaItem(media)(this, it) }
            }
        }
    }
}

/** Full-screen editor of a rich field's text segments; apply receives the edited markup. */
@Composable
internal fun RichFieldEditor(field: EditorField, apply: (String) -> Unit, close: () -> Unit) {
    // A structure RichDocument refuses opens with no document, and the original is kept.
    val document = remember(field.wireValue) { field.wireValue?.let { runCatching { RichDocument.open(it) }.getOrNull() } }
    // Both values are keyed on document, so a new wire value resets the counter and any pending
    // prompt.
    val version = remember(document) { mutableIntStateOf(0) }
    val discard = remember(document) { mutableStateOf(false) }
    // Back press or outside tap takes the same path as the Close button; turning off the platform
    // width lets the Surface fill the screen.
    Dialog({ submitRichField(document, close, discard) }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) { RichFieldEditorContent(document, version, close, field, apply, discard) }
    }
    // Discard clears the flag and then closes, dropping edits; any other way out only clears the
    // flag and leaves the editor open.
    if (discard.value) AlertDialog(onDismissRequest = { discard.value = false }, confirmButton = { TextButton({ discard.value = false; close() }) { Text("放弃 / Discard") } }, dismissButton = { TextButton({ discard.value = false }) { Text("继续编辑 / Keep editing") } }, text = { Text("放弃尚未保存的修改？ / Discard unsaved edits?") })
}

/** Closes at once when nothing was edited; edits ask first through discard. */
internal fun submitRichField(document: RichDocument?, close: () -> Unit, discard: MutableState<Boolean>) {
    // A null document counts as not dirty, so it always closes immediately.
    if (document?.dirty == true) discard.value = true else close()
}
