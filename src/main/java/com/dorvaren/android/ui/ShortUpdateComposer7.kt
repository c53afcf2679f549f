/*
 * Renders the form for writing, saving and publishing a short update, and reads all of its state
 * from a DiscussionModel. Typing goes through the text field's change handler into model.edit,
 * together with a title derived from the body. Buttons either call the caller's callbacks or run
 * model operations (save, submit, reload, clear then sync), and those operations take the
 * AppModel. Which buttons appear depends on the model's submitted, unconfirmed,
 * creationUnconfirmed and draft.id values, and the busy flag turns several of them off.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.DiscussionModel
import com.dorvaren.android.data.ShortUpdate

/**
 * canSubmit controls both whether the body can be edited and whether the save, publish and media
 * actions are enabled; scope is used only when syncing after the model is cleared for the next
 * update.
 */
@Composable
internal fun ShortUpdateComposerContent(
    model: DiscussionModel,
    canSubmit: Boolean,
    app: AppModel,
    scope: String,
    onOpenPublished: () -> Unit,
    zh: Boolean,
    onOpenWorks: () -> Unit,
    onConfirm: () -> Unit,
    onShowInfo: () -> Unit,
    onDismiss: () -> Unit
) {
    val editable = canSubmit
    // Each visible label passes through this helper, which returns the Chinese string when zh is
    // true and the English one otherwise.
    fun text(zhText: String, en: String) = if (zh) zhText else en
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text("发动态", "Post an update"), style = Tokens.title)
        OutlinedTextField(
            value = model.draft.body,
            onValueChange = { value ->
                // Bodies are capped at 1000 code points.
                if (editable &&
                    value.codePointCount(0, value.length) <= 1000
                ) {
                    // The title is derived only when ShortUpdate.valid accepts the body; otherwise
                    // model.edit receives an empty title, so the title and body are always written
                    // together.
                    val title = if (ShortUpdate.valid(value)) {
                        ShortUpdate.title(value)
                    } else {
                        ""
                    }
                    model.edit(title, value)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("short_update_body"),
            enabled = editable,
            textStyle = Tokens.input,
            placeholder = {
                Text(
                    text(
                        "写下这个瞬间的想法",
                        "Write what is on your mind"
                    )
                )
            },
            supportingText = {
                val count = model.draft.body.codePointCount(
                    0,
                    model.draft.body.length
                )
                Text(
                    "$count/1000",
                    style = Tokens.hint
                )
            },
            minLines = 3,
            maxLines = 6
        )
        // A blank notice shows nothing, so no empty hint row is left in the layout.
        if (model.notice.isNotBlank()) {
            Text(
                model.notice,
                style = Tokens.hint,
                modifier = Modifier.testTag("short_update_notice")
            )
        }
        // While busy, the progress bar is shown and the works, drafts, check and sync buttons are
        // disabled.
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (model.creationUnconfirmed) {
            Text(
                text(
                    "创建结果待核对，请先查看账号草稿，避免重复提交。",
                    "Creation unconfirmed. Check account drafts before retrying."
                ),
                style = Tokens.hint
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = onOpenWorks,
                enabled = !model.busy,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTag("short_update_works")
            ) { Text(text("添加作品", "Add work"), maxLines = 3) }
            // Publish depends only on editability and ShortUpdate.valid of the current body, and
            // it delegates the action to the caller through onConfirm.
            Button(
                onClick = onConfirm,
                enabled = editable && ShortUpdate.valid(model.draft.body),
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("short_update_publish")
            ) {
                Text(text("发布", "Publish"))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = onShowInfo,
                enabled = editable,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTag("short_update_media")
            ) {
                Text(
                    text("图片和视频", "Photos and video"),
                    maxLines = 3
                )
            }
            // This button is labelled and tagged as drafts, but it invokes onDismiss.
            TextButton(
                onClick = onDismiss,
                enabled = !model.busy,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTag("short_update_drafts")
            ) {
                Text(text("草稿", "Drafts"), maxLines = 3)
            }
        }
        // Saving is offered only until a submission result exists, and it needs a non-blank body.
        if (model.submitted == null) {
            TextButton(
                onClick = { model.save(app) },
                enabled = editable && model.draft.body.isNotBlank(),
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("short_update_save")
            ) { Text(text("保存草稿", "Save draft")) }
        }
        if (model.unconfirmed) {
            OutlinedButton(
                onClick = { model.submit(app) },
                enabled = !model.busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("short_update_check")
            ) { Text(text("核对提交结果", "Check submission")) }
        }
        // Reload is offered only for a draft with a positive id that has not yet been submitted.
        if (model.draft.id > 0 && model.submitted == null) {
            TextButton(
                onClick = { model.reload(app) },
                enabled = !model.busy,
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text(text("重新同步为最新草稿版本", "Sync latest draft version")) }
        }
        if (model.submitted != null) {
            TextButton(
                onClick = {
                    model.clear()
                    model.sync(scope, app, 0, true)
                },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("short_update_new")
            ) { Text(text("发送下一条动态", "Send the next update")) }
        }
        // The safe call makes this false when nothing has been submitted, and the link appears
        // only when the publication value is exactly "published".
        if (model.submitted?.publication == "published") {
            TextButton(
                onClick = onOpenPublished,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("short_update_result")
            ) { Text(text("查看已发布的动态", "View published update")) }
        }
    }
}
