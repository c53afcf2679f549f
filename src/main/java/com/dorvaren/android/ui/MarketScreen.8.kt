package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketCatalog

// Full-screen dialog with a back/close header, a title and the given content.
@Composable private fun MarketPanel(title: String, text: MarketText, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // testTagsAsResourceId exposes the testTag values below as resource ids, so UI tests
        // outside Compose can find them.
        Surface(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding().semantics { testTagsAsResourceId = true }, color = Color.White) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) { TextButton(close, Modifier.testTag("market_panel_back")) { Text(text.t("返回", "Back")) }; Spacer(Modifier.weight(1f)); TextButton(close, Modifier.testTag("market_panel_close")) { Text(text.t("关闭", "Close")) } }
                Text(title, color = Tokens.text, style = Tokens.section)
                content()
            }
        }
    }
}
@Composable private fun Choice(label: String, selected: Boolean, tag: String, onClick: () -> Unit) =
    TextButton(onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag)) { Text("$label${if (selected) " ✓" else ""}", modifier = Modifier.fillMaxWidth(), color = if (selected) Tokens.button else Tokens.text, style = Tokens.body) }
@Composable private fun Subscriptions(model: MarketModel, text: MarketText) {
    // Keyed on model.subscriptions, so when the model publishes a new set (after a save or reload)
    // the local draft is discarded and restarts from it. Until then, toggles live only here.
    var current by remember(model.subscriptions) { mutableStateOf(model.subscriptions) }
    MarketPanel(text.t("我的频道订阅", "My market subscriptions"), text, model::closeSubscriptions) {
        // Any non-empty error text shows one fixed bilingual message; the error's own content is
        // never displayed.
        if (model.subscriptionError.isNotEmpty()) Text(text.t("订阅读写失败，请重试", "Could not read/save subscriptions"), color = MaterialTheme.colorScheme.error)
        // weight(1f) lets the list take the space left over and scroll, which keeps the Save
        // button visible below it.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keying rows by catalog key keeps each row's identity stable if the catalog order
            // changes. Keys must be unique, or LazyColumn throws.
            items(MarketCatalog.entries, key = { it.key }) { entry ->
                val subscribed = entry.key in current
                // The draft is replaced, never mutated, so Compose sees a new value and
                // recomposes. Adding a present key or removing an absent one leaves the set
                // unchanged.
                Choice(text.t(entry.zh, entry.en), subscribed, "market_subscription_${entry.key}") { current = if (subscribed) current - entry.key else current + entry.key }
            }
        }
        // Nothing is persisted until Save; closing through back, close or dismiss drops every
        // unsaved toggle, because only this button hands the draft to the model.
        Button(onClick = { model.saveSubscriptions(current) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("market_subscriptions_save"), shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)) { Text(text.t("保存", "Save")) }
    }
}
