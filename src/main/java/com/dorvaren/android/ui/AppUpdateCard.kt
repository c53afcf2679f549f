/*
 * Builds a full-screen app update page in Compose. A text button and the system back gesture both
 * call back, and a scrolling column below hosts AppUpdateCard, which hands off to
 * OperationsSettings. A private card shows the installed version and fetches the published website
 * version from AppUpdates in a coroutine. It compares the two versions into a message and can open
 * the download page, showing the link as text if no activity starts. The zh flag picks Chinese or
 * English strings throughout.
 */
package com.dorvaren.android.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.data.AppUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AppUpdateScreen(zh: Boolean, back: () -> Unit) {
    // Routes the system back gesture to the same back callback as the button.
    BackHandler(onBack = back)
    Column(
        modifier = Modifier.fillMaxSize().testTag("app_update_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TextButton(
            back,
            Modifier.heightIn(min = 48.dp).testTag("app_update_back")
        ) { Text(if (zh) "返回设置" else "Back to settings") }
        // weight(1f) gives the scrolling column only the height left under the back button, so
        // verticalScroll works within a bounded height.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            AppUpdateCard(zh)
        }
    }
}

@Composable
fun AppUpdateCard(zh: Boolean) { OperationsSettings(zh) }

@Composable
private fun LegacyWebsiteUpdateCard(zh: Boolean) {
    val ctx = LocalContext.current
    // These flags survive recomposition; an empty published string means no check has succeeded
    // yet.
    var busy by remember { mutableStateOf(false) }
    var published by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    var showFallback by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Text(if (zh) "应用版本" else "App version", style = Tokens.title)
    Text("${if (zh) "当前版本" else "Installed"} 0.4.28", style = Tokens.body, modifier = Modifier.testTag("app_installed_version"))
    if (published.isNotEmpty()) {
        val msg = when {
            // Only a version that AppUpdates.newer ranks above the installed one counts as a new
            // release. An identical string counts as a match, and anything else is reported as the
            // installed version being newer.
            AppUpdates.newer(published, "0.4.28") -> "${if (zh) "发现官网新版本 " else "New website release: "}$published"
            published == "0.4.28" -> if (zh) "当前版本与官网一致" else "Your version matches the website release"
            else -> if (zh) "官网已发布 $published；当前为较新版本" else "Website release: $published; your installed version is newer"
        }
        Text(msg, style = Tokens.hint, modifier = Modifier.testTag("app_update_result"))
    }
    if (failed) Text(if (zh) "检查失败，请重试；也可直接访问官网下载页。" else "Could not check. Retry or visit the download page.", style = Tokens.hint, modifier = Modifier.testTag("app_update_error"))
    OutlinedButton({
        // Clearing failed hides an earlier error while the new check runs, and busy disables the
        // button so only one check runs at a time.
        busy = true; failed = false
        // CancellationException is rethrown so a cancelled scope is not shown as a failed check.
        // The finally block resets busy after success, error or cancellation alike.
        scope.launch { try { published = AppUpdates.published() } catch (e: CancellationException) { throw e } catch (_: Exception) { failed = true } finally { busy = false } }
    }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("app_check_update"), enabled = !busy) {
        if (busy) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
        Text(if (busy) (if (zh) "检查中…" else "Checking…") else (if (zh) "检查更新" else "Check for updates"))
    }
    // runCatching catches a failed launch, for example when no app handles the link. Failure sets
    // showFallback, and a later successful launch clears it.
    TextButton({ showFallback = runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdates.page))) }.isFailure }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("app_download_page")) { Text(if (zh) "前往官网下载页" else "Open official download page") }
    // Shows the raw address so the user can still reach the page by hand.
    if (showFallback) Text(AppUpdates.page, style = Tokens.hint)
}
