/*
 * Shows one buying request fetched from a URL, plus a button that replaces the whole screen with
 * the management view. The fetch runs in a LaunchedEffect keyed on the URL and a retry counter, so
 * raising the counter runs it again. The article, failure flag and counter are remembered per URL
 * and start fresh when the URL changes. Of this screen's own state, only the management flag is
 * saved across recreation, so the article is fetched again after a configuration change.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.Article
import com.dorvaren.android.data.ManagementContracts
import java.util.concurrent.CancellationException

@Composable fun BuyingRequestScreen(app: AppModel, url: String, title: String, back: () -> Unit) {
    // The id is derived only from the URL and is what the management view receives for this
    // request.
    val id = ManagementContracts.buyingId(url)
    val zh = app.language == "zh"
    val holder = rememberSaveableStateHolder()
    val management = rememberSaveable(url) { mutableStateOf(false) }
    val article = remember(url) { mutableStateOf<Article?>(null) }
    val failed = remember(url) { mutableStateOf(false) }
    val retry = remember(url) { mutableIntStateOf(0) }
    LaunchedEffect(url, retry.intValue) {
        failed.value = false
        // Coroutine cancellation is rethrown so that leaving the screen or restarting the effect
        // is not shown as a failure; any other exception sets the failure flag.
        try { article.value = app.memberArticle(url) } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { failed.value = true }
    }
    // Returning early skips this screen's BackHandler, so back presses go to the management view,
    // whose close callback clears the flag to come back here.
    if (management.value) { ManagementScreen(app, "buying", id) { management.value = false }; return }
    BackHandler(onBack = back)
    // Keying saved state by URL keeps each request's inner state, such as list scroll, separate.
    holder.SaveableStateProvider("buying:$url") {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(back, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (zh) "返回" else "Back") }
                Text(if (zh) "采购需求" else "Buying request", Modifier.weight(1f).padding(12.dp), style = Tokens.title)
            }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { Text(article.value?.title ?: title, style = Tokens.title) }
                // The progress bar shows only while nothing has loaded and nothing has failed.
                if (article.value == null && !failed.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                if (failed.value) item {
                    Text(if (zh) "需求已过期、不可见或网络不可用" else "Request expired, unavailable or offline", style = Tokens.body)
                    TextButton({ retry.intValue += 1 }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (zh) "重试" else "Retry") }
                }
                article.value?.let { loaded ->
                    item { Text(loaded.meta, style = Tokens.metadata) }
                    // A block with a non-empty image is drawn as an image between 120 and 480 dp
                    // tall, and otherwise as text.
                    items(loaded.blocks) { block -> if (block.image.isNotEmpty()) AsyncImage(block.image, null, Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 480.dp)) else Text(block.text, style = if (block.heading) Tokens.title else Tokens.articleBody) }
                }
            }
            // The list takes the remaining weight, so this button stays pinned below it.
            Button(onClick = { management.value = true }, modifier = Modifier.fillMaxWidth().padding(12.dp).heightIn(min = 48.dp)) { Text(if (zh) "查看回复权限并回复" else "Check eligibility and respond") }
        }
    }
}
