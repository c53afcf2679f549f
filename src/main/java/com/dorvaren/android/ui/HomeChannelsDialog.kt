/*
 * Shows a full-screen editor for the app's home channels and makes every close path pass an
 * unsaved-changes check. The remembered states created here are shared with the content composable
 * and with confirmCloseAction. That function compares the edited key list with a snapshot and
 * reads a preference-dirty flag, then either closes or raises a discard prompt.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorvaren.android.AppModel

@Composable
fun HomeChannelsDialog(app: AppModel, close: () -> Unit) {
    // Taken once on first composition, so later changes to app.homeChannels do not move this
    // baseline while the dialog stays open.
    val original = remember { mutableStateOf(app.homeChannels) }
    // The working list starts equal to the baseline, so opening and leaving without edits closes
    // directly.
    val keys = remember { mutableStateOf(original.value) }
    val discard = remember { mutableStateOf(false) }
    val zh = app.language == "zh"

    val preferenceDirty = remember { mutableStateOf(false) }
    val preferenceBusy = remember { mutableStateOf(false) }

    val notice = remember { mutableStateOf("") }

    val leave = { confirmCloseAction(close, preferenceBusy, keys, original, preferenceDirty, discard) }
    // System back goes through the same unsaved-changes check as the top-bar back button.
    BackHandler(onBack = leave)

    // Turning off the platform width lets the Surface fill the screen; outside taps route through
    // the same leave check.
    Dialog(onDismissRequest = leave, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            HomeChannelsDialogContent(close, zh, app, preferenceBusy, keys, original, preferenceDirty, discard, notice)()
        }
    }
    if (discard.value) {
        // Confirming closes without saving, dropping the selection; the other
        // button only hides the prompt and returns to editing.
        AlertDialog(
            onDismissRequest = { discard.value = false },
            confirmButton = { TextButton(onClick = close) { DiscardCloseLabel(zh) } },
            dismissButton = { TextButton(onClick = { discard.value = false }) { DiscardSaveLabel(zh) } },
            text = { Text(if (zh) "放弃未保存的频道或推荐偏好？" else "Discard unsaved channels or recommendation preferences?") },
        )
    }
}

internal fun confirmCloseAction(
    close: () -> Unit,
    preferenceBusy: MutableState<Boolean>,
    keys: MutableState<List<String>>,
    original: MutableState<List<String>>,
    preferenceDirty: MutableState<Boolean>,
    discard: MutableState<Boolean>,
) {
    // While a preference operation is busy, close requests are ignored: no close and no prompt.
    if (!preferenceBusy.value) {
        // List equality is element-wise and order-sensitive, so a reorder such as [a, b] to [b, a]
        // counts as a change and prompts.
        if (keys.value == original.value && !preferenceDirty.value) {
            close()
        } else {
            discard.value = true
        }
    }
}

@Composable
private fun RowScope.DiscardCloseLabel(zh: Boolean) = Text(if (zh) "放弃" else "Discard")

@Composable
private fun RowScope.DiscardSaveLabel(zh: Boolean) = Text(if (zh) "继续编辑" else "Keep editing")
