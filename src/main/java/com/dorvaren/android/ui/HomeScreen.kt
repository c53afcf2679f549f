/*
 * Builds the home feed tab and the parts its rows are made of. HomeScreen merges the selected
 * channel's pins with the loaded feed items under the current search text. It then lays out one
 * lazy list: header, channel strip, one keyed row per merged item, an optional loading item and a
 * footer. Two effects tie the list's scroll state to the model: one restores the saved anchor, and
 * the other streams the first and last visible indices to the preload collector. HomeHeader edits
 * the query through a callback and owns the channels dialog flag, while FeedRow draws one item and
 * hosts the actions that FeedRowContent supplies.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dorvaren.android.AppModel
import com.dorvaren.android.FeedLikesModel
import com.dorvaren.android.TopicModel
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.HomePins

/**
 * Tab 0: the header, the channel strip, the pinned headlines and feed rows of the selected channel,
 * and the footer; the two header items come before the rows, as FeedViewportPreloadCollector counts.
 */
@Composable
fun HomeScreen(model: AppModel) {
    val zh = model.language == "zh"
    val likes: FeedLikesModel = viewModel()
    // rememberSaveable keeps the search text across configuration changes and process recreation;
    // feedQuery and setFeedQuery read and write this same state.
    val query = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val feed = model.feed
    // Pins take part only in the "recommend" channel; every other channel merges an empty pin
    // list, so only feed items appear there.
    val pins = if (model.selectedChannel == "recommend") model.homePins else emptyList()
    // Recomputed on every recomposition from the pins, the loaded items and the query, so typing
    // in the search field reshapes the list at once.
    val shown = HomePins.merge(pins, feed.items, query.value)
    // FeedRowItem uses this set of keys to tell pinned rows from ordinary ones.
    val pinnedKeys = pins.map { it.key }.toSet()
    // Effects that are launched once read rows.value, so they see the newest merged list without
    // being restarted each time it changes.
    val rows = rememberUpdatedState(shown)
    val scope = model.viewScope
    // The disposable is rebuilt only when the view scope changes; FeedAnchorDisposable receives
    // the list state and the live rows.
    DisposableEffect(scope) { FeedAnchorDisposable(listState, model, scope, rows) }
    // Runs again whenever the scope or homeRestoreVersion changes, so bumping the version in the
    // model asks the list to jump back to the stored anchor.
    LaunchedEffect(scope, model.homeRestoreVersion) {
        model.homeAnchor()?.let { (key, offset) ->
            val index = rows.value.indexOfFirst { it.key == key }
            // The +2 skips the header and channel items; for example, an anchor on merged row 5
            // scrolls to list index 7. A key that is no longer present leaves the list where it
            // is.
            if (index >= 0) listState.scrollToItem(index + 2, -offset)
        }
    }
    // The pair is (first visible index, last visible index) in list terms, so both numbers include
    // the two header items, and 0 stands in when nothing is visible. Collection restarts with a
    // fresh collector whenever the merged list changes.
    LaunchedEffect(shown, listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.let { (it.firstOrNull()?.index ?: 0) to (it.lastOrNull()?.index ?: 0) } }
            .collect(FeedViewportPreloadCollector(shown, model, likes, query))
    }
    LazyColumn(Modifier.fillMaxSize().testTag("home_feed"), listState) {
        item { FeedHeaderItem(model, query)(this) }
        item { ChannelRow(model, model.homeChannels, zh) }
        // Keys come from item.key, so the merged list must not hold two rows with the same key;
        // LazyColumn rejects duplicate keys.
        items(shown.size, key = { shown[it].key }) { FeedRowItem(shown, pinnedKeys, model, likes)(this, it) }
        // The spinner shows only while nothing is shown and either the feed is loading or the
        // session is not ready yet. An empty result from a search over loaded items shows no
        // spinner.
        if (shown.isEmpty() && (feed.loading || !model.sessionReady)) item { InitialLoading(zh) }
        // The footer is always the last item and receives the merged list and the query as well.
        item { FeedItemContent(model, feed, shown, zh, query) }
    }
}

internal fun feedQuery(query: MutableState<String>) = query.value

internal fun setFeedQuery(query: MutableState<String>, value: String) {
    query.value = value
}

/**
 * The search over the loaded items, the channels button that opens HomeChannelsDialog, and the
 * language switch.
 */
@Composable
internal fun HomeHeader(model: AppModel, query: String, onQuery: (String) -> Unit) {
    val zh = model.language == "zh"
    // Saved so the channels dialog stays open across recreation.
    var channels by rememberSaveable { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().heightIn(min = Tokens.header).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextField(
            query,
            onQuery,
            Modifier.weight(1f).testTag("home_search"),
            singleLine = true,
            textStyle = Tokens.input,
            placeholder = { Text(if (zh) "搜索已加载内容" else "Search loaded content", style = Tokens.hint) },
        )
        TextButton({ channels = true }, Modifier.heightIn(min = Tokens.touch).testTag("home_channels"), content = { HomeHeaderChannelLabel(zh)(this) })
        // remember(model) keeps one click handler per model, rather than building a new one on
        // each recomposition.
        TextButton(remember(model) { HomeHeaderSwitchLanguage(model) }, Modifier.heightIn(min = Tokens.touch).testTag("home_language"), content = { HomeHeaderLanguageLabel(zh)(this) })
    }
    // The dialog's dismiss callback is the only shown path that clears the flag.
    if (channels) HomeChannelsDialog(model) { channels = false }
}

/**
 * One ordinary feed row: title, summary and picture open the item; content holds the actions.
 */
@Composable
internal fun FeedRow(item: FeedItem, content: @Composable () -> Unit, onClick: () -> Unit) {
    // The per-item tag is placed before the padding, so it covers the whole padded block.
    Column(Modifier.fillMaxWidth().testTag("feed_item_${item.key}").padding(horizontal = Tokens.feedInset, vertical = 12.dp)) {
        // Only this row opens the item; the content drawn below it keeps its own clicks.
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
            Column(Modifier.weight(1f)) {
                Text(item.title, style = Tokens.feedTitle, maxLines = 3, overflow = TextOverflow.Ellipsis)
                // The summary line is skipped when blank, so a title-only row stays compact.
                if (item.summary.isNotBlank()) Text(item.summary, style = Tokens.hint, color = Tokens.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // A blank image URL draws no picture, and the text column then takes the full width.
            if (item.image.isNotBlank()) AsyncImage(item.image, null, Modifier.padding(start = 12.dp).size(96.dp, 72.dp))
        }
        content()
    }
    // The divider sits outside the padded column, so it spans the row's full width.
    HorizontalDivider(thickness = 0.5.dp, color = Tokens.divider)
}

/**
 * The actions under a feed row: byline, like and topics.
 */
internal fun FeedRowContent(model: AppModel, likes: FeedLikesModel, item: FeedItem, topics: TopicModel): @Composable () -> Unit =
    { FeedActions(model, likes, item, topics) }
