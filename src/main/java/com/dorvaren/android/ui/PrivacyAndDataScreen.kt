/*
 * Settings page that pairs the analytics consent card with the size of the application's public
 * content caches and a button to clear them. The size is read on the IO dispatcher when the screen
 * enters composition and again after each clear. A clear that throws sets a flag that shows a
 * retry hint instead of propagating the error. Back, from the system or the on-screen button,
 * calls the same back callback.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.DorvarenApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The "privacy" route of settings: the analytics choice and the public content caches. */
@Composable
fun PrivacyAndDataScreen(app: AppModel, back: () -> Unit) {
    val zh = app.language == "zh"
    // The cast assumes the application object is a DorvarenApplication and throws if it is not.
    val caches = (LocalContext.current.applicationContext as DorvarenApplication).publicCaches
    val scope = rememberCoroutineScope()
    // Null means the size is not known yet, and it renders as an ellipsis.
    var bytes by remember { mutableStateOf<Long?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on caches, so it reads the size once per cache object rather than on every
    // recomposition.
    LaunchedEffect(caches) { bytes = withContext(Dispatchers.IO) { caches.bytes() } }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().testTag("privacy_screen")) {
        TextButton(back, Modifier.heightIn(min = 48.dp).testTag("privacy_back")) { Text(if (zh) "返回设置" else "Back to settings") }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AnalyticsConsentCard(zh)
            Text(if (zh) "公开内容缓存" else "Public content cache", style = Tokens.title)
            // Bytes are shown in decimal megabytes with one decimal place: 1,234,567 bytes becomes
            // "1.2 MB".
            Text((if (zh) "已占用 " else "In use: ") + (bytes?.let { "%.1f MB".format(it / 1_000_000.0) } ?: "…"), Modifier.testTag("public_cache_size"), style = Tokens.body)
            OutlinedButton(onClick = {
                scope.launch {
                    // failed is overwritten on every tap, so a later clear that succeeds hides the
                    // hint. The size is read again whether or not the clear threw.
                    failed = withContext(Dispatchers.IO) { runCatching { caches.clear() }.isFailure }
                    bytes = withContext(Dispatchers.IO) { caches.bytes() }
                }
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("public_cache_clear")) { Text(if (zh) "清除缓存" else "Clear cache") }
            if (failed) Text(if (zh) "部分缓存未能清除，请稍后重试。" else "Some cached files could not be removed. Try again later.", style = Tokens.hint)
        }
    }
}
