package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorvaren.android.AppModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeChannelsDialog(app: AppModel, close: () -> Unit) {
    // The starting selection is captured once, so later changes to app.homeChannels do not reset
    // the comparison baseline while the dialog is open.
    var original by remember { mutableStateOf(app.homeChannels) }
    var keys by remember { mutableStateOf(original) }
    var discard by remember { mutableStateOf(false) }
    val zh = app.language == "zh"

    var preferenceDirty by remember { mutableStateOf(false) }
    var preferenceBusy by remember { mutableStateOf(false) }

    var query by remember { mutableStateOf("") }

    // While a preference action is running, back, dismiss and the top-bar button all do nothing,
    // so the dialog cannot close mid-request.
    val leave = {
        if (!preferenceBusy) {
            // Leaving without the prompt needs both an unchanged channel selection and no
            // preference action; a preference change alone still asks before closing.
            if (keys == original && !preferenceDirty) {
                close()
            } else {
                discard = true
            }
        }
    }
    // System back goes through the same unsaved-changes check as the top-bar back button.
    BackHandler(onBack = leave)

    // Outside taps and dismiss requests take the same guarded path as back, instead of closing
    // straight away.
    Dialog(onDismissRequest = leave, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(topBar = {
            TopAppBar(title = { Text(if (zh) "频道" else "Channels") }, navigationIcon = {
                TextButton(onClick = leave) { Text(if (zh) "返回" else "Back") }
            }, actions = {
                TextButton(onClick = {
                    app.updateHomeChannels(keys); close()
                }) { Text(if (zh) "保存" else "Save") }
            })
        }) { padding ->
            LazyColumn(modifier = Modifier.padding(padding).convertSoftKeyboardInsetsToPadding().fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                item {
                    ZoneCard(
                        title = if (zh) "首页频道" else "Home channels",
                        summary = if (zh) "选择首页显示并参与推荐的频道。" else "Pick which channels show on home and feed the recommender.",
                    ) {
                        ChannelPicker(
                            selectedKeys = keys,
                            enabled = true,
                            searchable = true,
                            search = query,
                            onSearchChange = { query = it },
                            onSelectKeys = { keys = it },
                        )
                    }
                }
                item {
                    ZoneCard(
                        title = if (zh) "推荐偏好" else "Recommendation preferences",
                        summary = if (zh) "控制个性化排序偏好。" else "Control personalized ranking preferences.",
                    ) {
                        RecommendationPreferenceAction(app) {
                            // Any preference callback marks the dialog dirty, even one reporting
                            // busy = false, so the discard prompt stays on after the action ends.
                            preferenceDirty = true
                            preferenceBusy = it
                        }
                    }
                }
            }
        }
    }
    if (discard) {
        // Confirming closes without calling updateHomeChannels, dropping the selection; the other
        // button only hides the prompt and returns to editing.
        AlertDialog(
            onDismissRequest = { discard = false },
            confirmButton = { TextButton(onClick = close) { DiscardCloseLabel(zh) } },
            dismissButton = { TextButton(onClick = { discard = false }) { DiscardSaveLabel(zh) } },
            text = { Text(if (zh) "放弃未保存的频道或推荐偏好？" else "Discard unsaved channels or recommendation preferences?") },
        )
    }
}
