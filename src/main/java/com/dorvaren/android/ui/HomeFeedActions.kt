/*
 * Renders the action row under a home feed entry. The row shows a byline and date line, a like
 * button, an optional more button that opens a tags dialog, and any like notice. Like state,
 * in-flight keys and notices all come from FeedLikesModel, looked up by item.key. Tapping like
 * calls model.like. Tapping a tag closes the dialog and then calls topic?.open when a topic model
 * was passed in.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.FeedLikesModel
import com.dorvaren.android.R
import com.dorvaren.android.TopicModel
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.FeedLikes

@Composable
fun HomeFeedActions(
    app: AppModel,
    model: FeedLikesModel,
    item: FeedItem,
    topic: TopicModel?
) {
    // Chinese strings are used only when the language is exactly "zh"; any other value falls back
    // to English.
    val zh = app.language == "zh"
    // Like states only count when they belong to the current account and session.
    val current = model.states.takeIf { model.identity == "${app.account.id}:${app.sessionVersion}" }?.get(item.key)
    val busy = item.key in model.busy
    // A null state, from an identity mismatch or a missing entry, shows as not liked.
    val liked = current?.liked == true
    // Keyed on item.key, so a slot reused for another item starts with the dialog closed.
    var tagsVisible by remember(item.key) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Blank parts are dropped so the separator only sits between two real values; byline
            // "A" with an empty date gives just "A".
            Text(listOf(item.byline, item.date).filter(String::isNotBlank).joinToString(" · "), Modifier.weight(1f), style = Tokens.metadata, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Enabled only when the key is supported, not in flight, not yet liked, and its state
            // is either unknown or available, so a like cannot be undone here. The description
            // reads e.g. "Liked 12", or "Like Count unavailable" when no count is known.
            TextButton({ model.like(app, item) }, Modifier.heightIn(min = 48.dp).widthIn(min = 56.dp).testTag("feed_like_${item.key}").semantics(mergeDescendants = false) { contentDescription = "${if (zh) if (liked) "已点赞" else "点赞" else if (liked) "Liked" else "Like"} ${current?.count ?: if (zh) "数量暂不可用" else "Count unavailable"}" }, enabled = FeedLikes.supported(item.key) && !busy && !liked && (current == null || current.available), contentPadding = PaddingValues(horizontal = 6.dp)) { Icon(painterResource(if (liked) R.drawable.feed_like_active else R.drawable.feed_like), null, Modifier.size(16.dp), tint = if (liked) Tokens.button else Tokens.muted); Spacer(Modifier.width(4.dp)); Text(FeedLikes.label(current?.count, app.language), color = if (liked) Tokens.brand else Tokens.muted, style = Tokens.metadata) }
            // Shown only when there are topics, so the dialog never opens empty.
            if (item.topics.isNotEmpty()) { IconButton({ tagsVisible = true }, Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag("feed_more_${item.key}")) { Icon(painterResource(R.drawable.feed_more), if (zh) "更多：标签与主题" else "More: tags and topics", Modifier.size(18.dp), tint = Tokens.muted) } }
        }
        // The notice is read by key alone, without the identity check used for like states.
        model.notices[item.key]?.let { Text(it, Modifier.testTag("feed_like_notice_${item.key}"), style = Tokens.metadata) }
    }
    // Lists at most the first five topics. With a null topic model, a tap only closes the dialog.
    if (tagsVisible) AlertDialog({ tagsVisible = false }, confirmButton = { TextButton({ tagsVisible = false }) { Text(if (zh) "关闭" else "Close") } }, title = { Text(if (zh) "内容标签" else "Content tags") }, text = { Column { item.topics.take(5).forEach { tag -> TextButton({ tagsVisible = false; topic?.open(tag, item) }, Modifier.heightIn(min = 48.dp).testTag("topic_${item.key}_${tag.key}")) { Text("#${tag.label}", style = Tokens.hint) } } } })
}
