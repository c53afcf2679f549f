/*
 * Shows a card for writing a short profile update and publishing it through a DiscussionModel. The
 * model is synced to a scope string built from the account, session version and language, and a
 * progress bar stands in until the model reports that scope. Buttons in the card only set local
 * flags. Those flags open a confirm dialog that calls submit, or a full-screen editor over the
 * same model. When a submission returns a post id, onPublished runs, and a post marked published
 * can be opened as its public page. The model is cleared when the composer leaves composition.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dorvaren.android.AppModel
import com.dorvaren.android.DiscussionModel
import com.dorvaren.android.data.DiscussionResult
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.ORIGIN

@Composable
fun ShortUpdateComposer(
    app: AppModel,
    works: () -> Unit,
    onDismiss: () -> Unit = {},
    onPublished: () -> Unit = {},
) {
    fun text(useChinese: Boolean, chinese: String, english: String) = if (useChinese) chinese else english
    val language = app.language
    val zh = language == "zh"
    // For account 42, session version 3 and language "en", the scope is
    // "42:3:en:profile-short-update". A change to any of these parts gives a new scope, which
    // starts a new sync.
    val model: DiscussionModel = viewModel(key = "profile-short-update"); val scope = app.account.id.toString() + ":" + app.sessionVersion + ":" + app.language + ":profile-short-update"
    // The model's own scope is a key too: the media editor clears the model when it closes, and
    // the composer then starts a fresh update.
    LaunchedEffect(scope, model.scope) { model.sync(scope, app, 0L, true) }
    // The Unit key means this runs once, when the composer leaves composition.
    DisposableEffect(Unit) { onDispose { model.clear() } }
    // This returns before the remember calls below, so the dialog flags exist only once the model
    // holds this scope.
    if (model.scope != scope) { LinearProgressIndicator(Modifier.fillMaxWidth()); return }
    // The flags are keyed by scope, so a new scope resets all three to false.
    var confirm by remember(scope) { mutableStateOf(false) }; var showInfo by remember(scope) { mutableStateOf(false) }; var showPublished by remember(scope) { mutableStateOf(false) }
    // The effect is keyed on the post id. Its first run with no submission does nothing, and
    // onPublished fires once for each new post id.
    LaunchedEffect(model.submitted?.postId) {
        if (model.submitted != null) onPublished()
    }
    // Submitting is allowed only when the model is idle, has no pending confirmations, and has not
    // yet submitted.
    val canSubmit = model.scope == scope && !model.busy && !model.unconfirmed && !model.creationUnconfirmed && model.submitted == null
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("short_update_composer"),
        shape = RoundedCornerShape(12.dp),
        color = Tokens.search,
    ) {
        ShortUpdateComposerContent(
            model = model,
            canSubmit = canSubmit,
            app = app,
            scope = scope,
            onOpenPublished = { showPublished = true },
            zh = zh,
            onOpenWorks = works,
            onConfirm = { confirm = true },
            onShowInfo = { showInfo = true },
            onDismiss = onDismiss,
        )
    }
    // The confirm button lowers the flag before calling submit, so the dialog closes whatever
    // submit does.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton({ confirm = false; model.submit(app) }) { ConfirmButtonLabel(zh) } },
        dismissButton = { TextButton({ confirm = false }) { DismissButtonLabel(zh) } },
        title = { Text(text(zh, "发布动态", "Post update")) },
        text = { Text(text(zh, "通过系统自动检查后直接发布，未通过会提示修改。", "Passing automatic checks publishes immediately. Otherwise, edit the content and retry.")) }
    )
    // The dismiss request is ignored, so the editor closes only through its own callback,
    // show(false).
    if (showInfo) Dialog(
        onDismissRequest = {},
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) { InfoDialogContent(app, model, scope, { showInfo = it }) }
    // Any publication state other than "published" gives null here, and then the result dialog
    // stays hidden even when showPublished is set.
    val published = model.submitted?.takeIf { it.publication == "published" }
    if (showPublished && published != null) Dialog(
        onDismissRequest = { showPublished = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) { Surface(Modifier.fillMaxSize().systemBarsPadding()) { PublishedResultContent(app, published, model) { showPublished = false } } }
}

/**
 * This is a RowScope extension because it is called inside a TextButton content lambda.
 */
@Composable private fun RowScope.DismissButtonLabel(zh: Boolean) = Text(if (zh) "取消" else "Cancel")

/** Photos and video: the full discussion editor over the composer's own model and scope. */
@Composable
private fun InfoDialogContent(app: AppModel, model: DiscussionModel, scope: String, show: (Boolean) -> Unit) =
    Surface(Modifier.fillMaxSize().systemBarsPadding()) { DiscussionEditor(app, 0L, model, scope) { show(false) } }

/** The published update as its public post. */
@Composable
private fun PublishedResultContent(app: AppModel, published: DiscussionResult, model: DiscussionModel, close: () -> Unit) =
    MemberPublicContent(MemberContentRoute("community", "$ORIGIN/${app.language}/community/posts/${published.postId}/", model.draft.title, published.postId), app, close, "short-update")
