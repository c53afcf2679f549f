/*
 * Renders the home-channel editor dialog. It has a header with close and save buttons, a scrolling
 * channel list, and recommendation settings below the list. The edited key list, the saved
 * baseline and the notice text are mutable states owned by the caller, and each action replaces
 * their values. RecommendationSettings reports its dirty and busy flags back into preferenceDirty
 * and preferenceBusy. Those flags disable the header buttons and decide whether saving closes the
 * dialog.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.HomeChannels

/**
 * Because it implements the composable function type, an instance can be invoked wherever a
 * composable lambda is accepted.
 */
internal class HomeChannelsDialogContent(
    private val close: () -> Unit,
    private val zh: Boolean,
    private val app: AppModel,
    private val preferenceBusy: MutableState<Boolean>,
    private val keys: MutableState<List<String>>,
    private val original: MutableState<List<String>>,
    private val preferenceDirty: MutableState<Boolean>,
    private val discard: MutableState<Boolean>,
    private val notice: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row {
                // Closing is handed to confirmCloseAction with the edited and original lists and
                // both preference flags. Both header buttons are disabled while preferenceBusy is
                // true.
                TextButton({ confirmCloseAction(close, preferenceBusy, keys, original, preferenceDirty, discard) }, enabled = !preferenceBusy.value, modifier = Modifier.heightIn(min = 48.dp), content = { CloseButtonLabel(zh)(this) })
                Text(if (zh) "首页频道" else "Home channels", Modifier.weight(1f), style = Tokens.title)
                TextButton({
                    app.saveHomeChannels(keys.value)
                    // After saving, original holds exactly the list that was just written.
                    original.value = keys.value
                    // If recommendation preferences are still dirty, the dialog stays open and
                    // shows a notice. Otherwise it closes.
                    if (preferenceDirty.value) notice.value = if (zh) "频道已保存；推荐偏好请单独保存或返回放弃" else "Channels saved; save preferences separately or discard on return"
                    else close()
                }, enabled = !preferenceBusy.value, modifier = Modifier.heightIn(min = 48.dp), content = saveButtonContent(zh))
            }
            if (notice.value.isNotEmpty()) Text(notice.value, style = Tokens.hint)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
            ) {
                // Selected keys come first in their chosen order, followed by unselected catalog
                // keys in catalog order. For example, keys [b, a] with catalog [a, b, c] gives [b,
                // a, c].
                val ordered = keys.value + HomeChannels.catalog.filterNot { it in keys.value }
                ordered.forEach { key ->
                    Column(Modifier.fillMaxWidth()) {
                        Row {
                            // A toggle appends or removes the key, and the result passes through
                            // normalize. Fixed channels cannot be toggled.
                            Checkbox(key in keys.value, { keys.value = HomeChannels.normalize(if (it) keys.value + key else keys.value - key) }, enabled = key !in HomeChannels.fixed)
                            Text(HomeChannels.label(key, zh), Modifier.padding(top = 12.dp), style = Tokens.body)
                        }
                        // Reorder buttons appear only for selected channels that are not fixed.
                        if (key in keys.value && key !in HomeChannels.fixed) {
                            Row {
                                // Up passes -1 and down passes 1 to HomeChannels.move.
                                TextButton({ keys.value = HomeChannels.move(keys.value, key, -1) }, modifier = Modifier.heightIn(min = 48.dp), content = moveUpButtonContent(zh))
                                TextButton({ keys.value = HomeChannels.move(keys.value, key, 1) }, modifier = Modifier.heightIn(min = 48.dp), content = moveDownButtonContent(zh))
                            }
                        }
                    }
                }
                RecommendationSettings(app, onStatus = { dirty, working ->
                    preferenceDirty.value = dirty
                    preferenceBusy.value = working
                })
            }
        }
    }
}

/**
 * These helpers return button-label lambdas whose text depends on zh.
 */
private fun saveButtonContent(zh: Boolean): @Composable RowScope.() -> Unit = { Text(if (zh) "保存" else "Save") }

private fun moveUpButtonContent(zh: Boolean): @Composable RowScope.() -> Unit = { Text(if (zh) "上移" else "Move up") }

private fun moveDownButtonContent(zh: Boolean): @Composable RowScope.() -> Unit = { Text(if (zh) "下移" else "Move down") }
