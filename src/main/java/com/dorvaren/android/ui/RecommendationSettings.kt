/*
 * Shows and edits the signed-in account's recommendation preferences: one toggle for using reading
 * records and one checkbox per topic key, loaded from and saved through the app model. The
 * server's last answer is kept as a baseline, and the user's edits are kept in separate state. An
 * unsaved-changes flag is derived from their difference and reported, with the busy flag, to the
 * caller through onStatus. Loading runs in a launched effect and saving in a coroutine started by
 * saveSettings. Each writes its result back only if the account and session are still the ones
 * captured when it began.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.RecommendationPrefs
import com.dorvaren.android.data.TopicContracts

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onStatus receives (dirty, busy) after each successful composition; signed-out users always get
 * (false, false).
 */
@Composable
fun RecommendationSettings(app: AppModel, onStatus: (Boolean, Boolean) -> Unit) {
    // Signed out, there is nothing to load, so the caller is told nothing is pending and the
    // function returns before any state is remembered.
    if (!app.account.signedIn) {
        SideEffect { onStatus(false, false) }
        Text(
            if (app.language == "zh") "登录后可设置账号推荐偏好" else "Sign in to manage account recommendations",
            style = Tokens.hint,
        )
        return
    }
    // Keying on account id and session version discards every remembered value below when either
    // changes, so edits, baseline and notices of one account never carry over to another, and the
    // load effect starts again.
    key(app.account.id, app.sessionVersion) {
        val owner = app.account.id
        val session = app.sessionVersion
        val zh = app.language == "zh"
        val scope = rememberCoroutineScope()
        // Holds the prefs last confirmed by the server; it stays null until the first successful
        // load, and the editors are hidden while it is null.
        val baseline = remember { mutableStateOf<RecommendationPrefs?>(null) }
        val enabled = remember { mutableStateOf(false) }
        val interests = remember { mutableStateOf(setOf<String>()) }
        val busy = remember { mutableStateOf(false) }
        // Only a trigger: each increment restarts the load effect.
        val retry = remember { mutableIntStateOf(0) }
        // Set after a save whose outcome is unknown; while true, editing is disabled and the
        // reload button shows.
        val needsRead = remember { mutableStateOf(false) }
        val notice = remember { mutableStateOf("") }
        val clear = remember { mutableStateOf(false) }
        // Sets compare by content, so with baseline interests {a}, unchecking and rechecking a
        // gives {a} again and dirty goes back to false. Without a baseline nothing counts as
        // dirty.
        val dirty = baseline.value?.let { it.enabled != enabled.value || it.interests != interests.value } ?: false
        SideEffect { onStatus(dirty, busy.value) }
        // Runs on first composition and again whenever retry changes, cancelling a load still in
        // flight.
        LaunchedEffect(retry.intValue) {
            busy.value = true
            try {
                val loaded = app.recommendations(owner)
                // Drop the result if the account or session changed meanwhile.
                if (app.account.id == owner && app.sessionVersion == session) {
                    baseline.value = loaded
                    enabled.value = loaded.enabled
                    interests.value = loaded.interests
                    needsRead.value = false
                    notice.value = ""
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The baseline keeps its previous value here, so a failed first load leaves the
                // editors hidden and the reload button visible.
                notice.value = if (zh) "偏好读取失败，频道仍可编辑" else "Preferences unavailable; channels remain editable"
            } finally { busy.value = false }
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (zh) "账号推荐偏好" else "Account recommendations", style = Tokens.title)
            Text(
                if (zh) "首次使用默认开启，成功打开文章后发送阅读请求，自动记录最多保留90天。关闭会清除自动记录；主动兴趣反馈独立保留。既有关闭设置会保留。"
                else "Enabled by default on first use. Successful article reads send a reading request; automatic records last up to90 days. Turning off clears automatic records and retains explicit feedback. Existing disabled settings are preserved.",
                style = Tokens.hint,
            )
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            val loaded = baseline.value
            if (loaded != null) {
                // Controls stay disabled while a request runs and after an unconfirmed save, so
                // nothing can be submitted again before the state is known.
                val editable = !busy.value && !needsRead.value
                Row(verticalAlignment = Alignment.Top) {
                    Text(if (zh) "阅读记录用于推荐" else "Use reading records for recommendations", modifier = Modifier.weight(1f), style = Tokens.body)
                    Switch(checked = enabled.value, onCheckedChange = { enabled.value = it }, enabled = editable)
                }
                Column {
                    for (key in TopicContracts.keys) {
                        // The label pair is picked by language: second for zh, first otherwise; a
                        // key with no label shows the raw key.
                        val label = loaded.labels[key]?.let { if (zh) it.second else it.first } ?: key
                        Row(verticalAlignment = Alignment.Top) {
                            Checkbox(
                                checked = interests.value.contains(key),
                                onCheckedChange = { checked ->
                                    interests.value = if (checked) interests.value + key else interests.value - key
                                },
                                enabled = editable,
                            )
                            Text(label, style = Tokens.hint, modifier = Modifier.padding(top = 12.dp))
                        }
                    }
                }
                // Saves the current edits without clearing records.
                Button(
                    onClick = {
                        saveSettings(scope, baseline, busy, notice, app, owner, session, zh, enabled, interests, false, needsRead)
                    },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text(if (zh) "保存推荐偏好" else "Save preferences") }
                OutlinedButton(onClick = { clear.value = true }, enabled = editable, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text(if (zh) "清除账号推荐记录与兴趣" else "Clear account records and interests")
                }
            }
            if (notice.value.isNotEmpty()) Text(notice.value, style = Tokens.hint)
            // Shown when nothing has loaded yet or after an unconfirmed save; tapping bumps retry
            // and so reruns the load.
            if (loaded == null || needsRead.value) {
                TextButton(onClick = { retry.intValue += 1 }, enabled = !busy.value, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(if (zh) "重新读取推荐设置" else "Reload recommendation settings")
                }
            }
        }
        if (clear.value) {
            AlertDialog(
                onDismissRequest = { clear.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        clear.value = false
                        saveSettings(scope, baseline, busy, notice, app, owner, session, zh, enabled, interests, true, needsRead)
                    }) { Text(if (zh) "确认清除" else "Clear") }
                },
                dismissButton = { TextButton(onClick = { clear.value = false }) { Text(if (zh) "取消" else "Cancel") } },
                text = { Text(if (zh) "清除当前账号的推荐记录与兴趣选择？未保存的偏好修改将放弃，推荐开关保持服务器当前值。" else "Clear this account’s records and interests? Unsent preference edits are discarded; the server’s current toggle is retained.") },
            )
        }
    }
}

/**
 * Sends a payload built on the baseline and applies the server's reply; the state holders belong
 * to the composable and are passed in so the coroutine can write back to them.
 */
private fun saveSettings(
    scope: CoroutineScope,
    baseline: MutableState<RecommendationPrefs?>,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    model: AppModel,
    owner: Int,
    session: Int,
    zh: Boolean,
    enabled: MutableState<Boolean>,
    interests: MutableState<Set<String>>,
    clearRecords: Boolean,
    needsRead: MutableState<Boolean>,
) {
    // Without a baseline there is nothing to build a payload from, so the call does nothing.
    val current = baseline.value ?: return
    // Set before launching so the next composition disables every control at once, not only when
    // the coroutine starts running.
    busy.value = true
    notice.value = ""
    scope.launch {
        try {
            // copy keeps every other field of the baseline and replaces only the toggle and the
            // interests.
            val payload = current.copy(enabled = enabled.value, interests = interests.value)
            val saved = model.saveRecommendations(payload, clearRecords, owner)
            // Same guard as the load: a reply for an account or session that is no longer current
            // is dropped.
            if (model.account.id == owner && model.sessionVersion == session) {
                // Adopting the server's returned values as both baseline and edits makes dirty
                // false.
                baseline.value = saved
                enabled.value = saved.enabled
                interests.value = saved.interests
                needsRead.value = false
                notice.value = if (zh) "服务器已确认推荐设置" else "Recommendation settings confirmed"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The request may or may not have reached the server, so editing stays locked until a
            // reload reads the actual state back.
            needsRead.value = true
            notice.value = if (zh) "结果未确认，请重新读取后核对，勿重复提交" else "Outcome unconfirmed. Reload before submitting again"
        } finally { busy.value = false }
    }
}
