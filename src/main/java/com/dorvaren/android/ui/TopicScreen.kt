/*
 * Shows a tag's feed of published items with paging, retry and refresh, all driven by TopicModel
 * state. When the model holds opened content, that content replaces the whole feed, and both the
 * system back gesture and its back action call model.back(). Tapping a row calls model.read, and
 * the footer shows progress, failure, empty state and the load buttons. Saved UI state is kept
 * separately for each tag, channel and language.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.TopicModel

@Composable
fun TagTimeline(model: TopicModel, app: AppModel) {
    // Only the exact value "zh" selects Chinese labels; any other language gets English.
    val zh = app.language == "zh"
    val holder = rememberSaveableStateHolder()
    BackHandler { model.back() }
    // The early return skips the feed entirely, while the holder remembered above keeps the feed's
    // saved state for when content is cleared.
    model.content?.let { MemberPublicContent(it, app, model::back, "topic"); return }
    // A different tag key, channel or language yields a new key and so fresh saved state; a null
    // tag key becomes the text "null".
    holder.SaveableStateProvider("topic:${model.tag?.key}:${model.channel}:${model.language}") {
    Column(Modifier.fillMaxSize().testTag("topic_feed")) {
        Row { TextButton(onClick = model::close, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (zh) "返回" else "Back") }; Text("#${model.tag?.label.orEmpty()}", Modifier.weight(1f).padding(12.dp), style = Tokens.title) }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by item.key so they keep identity as pages append; LazyColumn throws
            // on duplicate keys.
            items(model.page.items, key = { it.key }) { item ->
                Column(Modifier.fillMaxWidth().clickable { model.read(item) }.padding(16.dp)) { Text(item.title, style = Tokens.feedTitle); Text(listOf(item.byline, item.date).filter(String::isNotEmpty).joinToString(" · "), style = Tokens.metadata) }
                HorizontalDivider(color = Tokens.divider)
            }
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    if (model.busy) CircularProgressIndicator()
                    if (model.failed) Text(if (zh) "主题内容读取失败，请重试" else "Topic content unavailable. Retry.", style = Tokens.body)
                    // The empty message appears only when not loading, not failed and the page has
                    // no items.
                    if (!model.busy && model.page.items.isEmpty() && !model.failed) Text(if (zh) "暂无匹配的公开内容" else "No matching published content", style = Tokens.body)
                    // Retries after a failure, otherwise loads the next page.
                    if (!model.busy && (model.failed || model.page.hasMore)) TextButton(onClick = { if (model.failed) model.retry() else model.load() }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (zh) "继续加载 / 重试" else "Load more / Retry") }
                    // Disabled while busy so a refresh cannot start during a running load.
                    TextButton(onClick = { model.load(true) }, modifier = Modifier.heightIn(min = 48.dp), enabled = !model.busy) { Text(if (zh) "刷新" else "Refresh") }
                }
            }
        }
    }
    }
}
