/*
 * Renders the community tab: a header and feed list, or, when the model holds a current route, the
 * reader for one post with its comments, composer panel and media viewer. While on screen the
 * composable marks the model active through CommunityModel.sync, keyed on language, account and
 * session version. Reader UI state (open panel, draft text, reply target, selected media) is
 * remembered per route key, so another post starts fresh, and the model's actionSuccess signal
 * resets it. The small functions at the end wrap composables and model calls as lambdas for the
 * other community pieces.
 */
package com.dorvaren.android.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.TabPosition
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityDetailState
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.CommunityRoute
import com.dorvaren.android.MemberModel
import com.dorvaren.android.data.CommunityCircle
import com.dorvaren.android.data.CommunityComment
import com.dorvaren.android.data.CommunityContracts
import com.dorvaren.android.data.CommunityMedia
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityPost

/**
 * Tab 3: the community header and feed (tabs, circles, search, posts language, events banner), or
 * the open post or reply thread when the model has a route. Assembled from the community pieces.
 */
@Composable
fun Community(model: CommunityModel, app: AppModel) {
    val zh = app.language == "zh"
    // Fetched from the nearest ViewModelStoreOwner, so the header shares the same member model
    // instance with other screens on that owner.
    val member: MemberModel = viewModel()
    // Active while shown; leaving runs CommunitySyncDisposable, which syncs the model inactive.
    DisposableEffect(model, app.language, app.account.id, app.sessionVersion) {
        // Runs on entry and again when any key changes; the earlier effect's disposable runs
        // first, so a change passes through inactive before becoming active again.
        model.sync(app.language, app.account.id, app.sessionVersion, true, CommunityPageReader(app))
        CommunitySyncDisposable(model, app)
    }
    val route = model.current
    // Early return: with a route open only the reader is composed, not the feed.
    if (route != null) return CommunityDetail(model, app, route, zh)
    val clipboard = LocalClipboardManager.current
    val feed = model.feed
    Column(Modifier.fillMaxSize().testTag("community")) {
        CommunityHeader(app, model, zh, member)
        LazyColumn(Modifier.weight(1f).testTag("community_feed"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            model.banner?.let { banner ->
                item {
                    Text(banner.title, Modifier.fillMaxWidth().clickable { app.open(banner) }.padding(16.dp).testTag("community_banner"), style = Tokens.title)
                }
            }
            item {
                // Labels pair with the values below by index.
                val labels = if (zh) listOf("跟随界面", "全部语言", "中文", "English") else listOf("UI language", "All languages", "中文", "English")
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                    // The button for the current posts choice is disabled.
                    listOf("current", "all", "zh", "en").forEachIndexed { index, value ->
                        TextButton({ model.posts(value) }, Modifier.heightIn(min = 48.dp).testTag("community_posts_$value"), enabled = model.posts != value) { CommunityFeedLabel(labels, index)(this) }
                    }
                }
            }
            // Keys are circle keys or post ids; the lazy list rejects duplicate keys within one
            // list.
            if (model.tab == "circles") {
                val circles = model.circles
                items(circles.size, key = { circles[it].key }) { CommunityFeedCircleItem(circles, model, zh)(this, it) }
            } else {
                val posts = feed.page.items
                items(posts.size, key = { posts[it].id }) { CommunityFeedPostItem(posts, zh, model, app, clipboard)(this, it) }
            }
            // The feed's footer item comes after the circles or posts.
            item { CommunityFeedItem(feed, model, zh, app)(this) }
        }
    }
}

@Composable
private fun CommunityDetail(model: CommunityModel, app: AppModel, route: CommunityRoute, zh: Boolean) {
    // A route with no stored state yet is drawn from a default CommunityDetailState.
    val state = model.details[route.key] ?: CommunityDetailState()
    val page = state.page
    val post = page.post
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The panel value is "" when closed, otherwise "compose", "share" or "report".
    val panel = remember(route.key) { mutableStateOf("") }
    val text = remember(route.key) { mutableStateOf("") }
    // 0 means the composer targets the post itself rather than a comment.
    val replyId = remember(route.key) { mutableLongStateOf(0L) }
    val media = remember(route.key) { mutableStateOf<CommunityMedia?>(null) }
    // Back closes an open panel first; only with no panel does it leave the post.
    BackHandler { if (panel.value.isNotEmpty()) panel.value = "" else model.back() }
    // A signed-in reader learns whether the post is saved to the account.
    LaunchedEffect(route.key, post?.id, app.account.id) { if (post != null && app.account.signedIn) model.loadFavorite(app, post) }
    // A confirmed comment or report empties and closes the composer.
    LaunchedEffect(model.actionSuccess) { if (panel.value != "share") { text.value = ""; panel.value = ""; replyId.longValue = 0L } }
    // Searches the root, then each top comment followed by its previews, taking the first id
    // match; null when the id is in none of them.
    val reply = (listOfNotNull(page.root) + page.comments).flatMap { listOf(it) + it.preview }.firstOrNull { it.id == replyId.longValue }
    Column(Modifier.fillMaxSize().testTag("community_detail")) {
        TextButton(model::back, Modifier.heightIn(min = 48.dp).testTag("community_back")) { Text(ct(zh, "返回", "Back")) }
        LazyColumn(Modifier.weight(1f).testTag("community_detail_list")) {
            if (post != null) {
                // The card's open action does nothing here, because the post is already open.
                item { CommunityCard(post, zh, {}, LikePostAction(model, app, post), CopyPostAction(post, clipboard, model), PostMoreAction(model, app, post), full = true) }
                items(post.media.size) { CommunityMediaItem(post.media, zh, media)(this, it) }
                item {
                    // A signed-in reader's saved state comes from the account map; otherwise from
                    // the model's saved check on the post URL.
                    val saved = if (app.account.signedIn) model.accountSaved[post.url] == true else model.saved(post.url)
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                        // Opening the composer from here resets the reply target to the post.
                        if (post.commentsOpen) TextButton({ replyId.longValue = 0L; panel.value = "compose" }, Modifier.heightIn(min = 48.dp).testTag("community_comment")) { Text(ct(zh, "评论", "Comment")) }
                        TextButton({ panel.value = "share" }, Modifier.heightIn(min = 48.dp).testTag("community_share")) { Text(ct(zh, "分享", "Share")) }
                        TextButton({ panel.value = "report" }, Modifier.heightIn(min = 48.dp).testTag("community_report")) { Text(ct(zh, "举报", "Report")) }
                        TextButton({ model.favorite(app, post) }, Modifier.heightIn(min = 48.dp).testTag("community_favorite")) { Text(if (saved) ct(zh, "已收藏", "Saved") else ct(zh, "收藏", "Save")) }
                    }
                }
                // The root item appears only when the page has one, before the comment title.
                if (page.root != null) item { CommunityReaderCommentItem(page, zh, model, app, post, replyId, panel).invoke(this) }
                item { CommunityReaderCommentTitle(zh, route, page).invoke(this) }
                items(page.comments.size, key = { page.comments[it].id }) { CommunityCommentItem(page.comments, zh, route, model, app, post, replyId, page, panel)(this, it) }
            }
            // The status item follows the comments and is added even when there is no post.
            item { with(CommunityDetailItem(state, model, page, zh)) { Content() } }
        }
        // The panel sits below the list, outside the scrolling area.
        if (panel.value.isNotEmpty()) Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CommunityReaderContent(post, context, zh, model, clipboard, panel, text, reply, app, replyId)
            TextButton({ panel.value = "" }, Modifier.heightIn(min = 48.dp)) { CommunityPanelCloseLabel(zh)(this) }
        }
    }
    media.value?.let { selected ->
        // Images open full width; a video goes to whichever app plays it.
        if (selected.kind == "image") Dialog({ media.value = null }) { CommunityImage(selected.url, ct(zh, "帖子图片", "Post image"), Modifier.fillMaxWidth().clickable { media.value = null }, ContentScale.Fit) }
        else LaunchedEffect(selected) {
            // runCatching keeps a missing player app from crashing the screen; the selection is
            // cleared either way.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selected.url))) }
            media.value = null
        }
    }
}

/** One post: author with follow, title, text, first image and the like, comment and share row. */
@Composable
internal fun CommunityCard(
    post: CommunityPost,
    zh: Boolean,
    onOpen: () -> Unit,
    onOpenApp: () -> Unit,
    onCopy: () -> Unit,
    onMore: () -> Unit,
    full: Boolean = false,
) {
    // Tapping anywhere on the card opens the post.
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp).testTag("community_post_${post.id}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (post.author.avatar.isNotEmpty()) CommunityImage(post.author.avatar, null, Modifier.size(32.dp).clip(CircleShape), ContentScale.Crop)
            Text(post.author.name, Modifier.weight(1f).padding(horizontal = 8.dp), style = Tokens.hint)
            // The follow button is hidden for the reader's own posts and for authors whose id is
            // not positive.
            if (!post.author.mine && post.author.id > 0) TextButton(onMore, Modifier.heightIn(min = 48.dp).testTag("community_follow_${post.id}")) {
                Text(if (post.author.following) ct(zh, "已关注", "Following") else ct(zh, "关注", "Follow"))
            }
        }
        Text(post.title, style = if (full) Tokens.title else Tokens.articleTitle)
        // In the list the body is cut to three lines with an ellipsis; the full view shows all of
        // it.
        Text(post.body, style = Tokens.body, maxLines = if (full) Int.MAX_VALUE else 3, overflow = TextOverflow.Ellipsis)
        // The list view shows only the first image; the full view draws every media entry
        // separately in CommunityDetail.
        if (!full) post.media.firstOrNull { it.kind == "image" }?.let { CommunityImage(it.url, null, Modifier.fillMaxWidth().heightIn(max = 180.dp), ContentScale.Crop) }
        // Empty parts are dropped before joining, e.g. a circle name and a date with no source
        // give "name · date".
        Text(listOf(CommunityContracts.circleName(post.category, if (zh) "zh" else "en"), post.sourceName, post.date).filter { it.isNotEmpty() }.joinToString(" · "), style = Tokens.metadata)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The count button calls onOpenApp; CommunityDetail passes LikePostAction here.
            TextButton(onOpenApp, Modifier.heightIn(min = 48.dp).testTag("community_like_${post.id}")) { LikesCount(zh, post)(this) }
            TextButton(onOpen, Modifier.heightIn(min = 48.dp)) { CommentsCount(zh, post)(this) }
            IconButton(onCopy, Modifier.testTag("community_copy_${post.id}")) { ShareAction(zh)() }
        }
        HorizontalDivider(color = Tokens.divider)
    }
}

/** A comment with its like and reply buttons, its reply previews and the way into its thread. */
@Composable
internal fun CommunityCommentRow(
    item: CommunityComment,
    zh: Boolean,
    canReply: Boolean,
    onLike: () -> Unit,
    onReply: (CommunityComment) -> Unit,
    onOpen: (CommunityComment) -> Unit,
) {
    // Indents 16 dp per depth level, e.g. depth 2 starts 32 dp in.
    Column(Modifier.fillMaxWidth().padding(start = (16 * item.depth).dp, end = 16.dp, top = 4.dp, bottom = 4.dp).testTag("community_comment_${item.id}")) {
        Text(listOf(item.author, item.date).filter { it.isNotEmpty() }.joinToString(" · "), style = Tokens.metadata)
        Text(if (item.replyTo.isNotEmpty()) ct(zh, "回复 @${item.replyTo}：", "Reply to @${item.replyTo}: ") + item.body else item.body, style = Tokens.body)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onLike, Modifier.heightIn(min = 48.dp).testTag("community_comment_like_${item.id}")) { Text((if (item.liked) ct(zh, "已赞 ", "Liked ") else ct(zh, "赞 ", "Like ")) + item.likes) }
            // Reply needs the caller's permission, the comment's own flag and a depth below 3, so
            // depth-3 comments get no reply button.
            if (canReply && item.canReply && item.depth < 3) TextButton({ onReply(item) }, Modifier.heightIn(min = 48.dp).testTag("community_reply_${item.id}")) { Text(ct(zh, "回复", "Reply")) }
            // The thread link shows only on top-level comments that have replies.
            if (item.depth == 1 && item.replies > 0) TextButton({ onOpen(item) }, Modifier.heightIn(min = 48.dp).testTag("community_thread_${item.id}")) { Text(ct(zh, "查看${item.replies}条回复", "View ${item.replies} replies")) }
        }
        // Each preview is cut to two lines.
        item.preview.forEach { Text("${it.author}：${it.body}", Modifier.padding(start = 16.dp), style = Tokens.hint, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
}

@Composable
internal fun CommunityImage(url: String, contentDescription: String?, modifier: Modifier, contentScale: ContentScale) =
    AsyncImage(url, contentDescription, modifier, contentScale = contentScale)

internal fun CommunityCircleContent(circle: CommunityCircle, model: CommunityModel, zh: Boolean): @Composable () -> Unit = {
    Column(Modifier.padding(16.dp)) {
        // An unnamed circle falls back to the display name for its key in the model's language.
        Text(circle.name.ifEmpty { CommunityContracts.circleName(circle.key, model.language) }, style = Tokens.title)
        Text(ct(zh, "${circle.posts} 篇帖子", "${circle.posts} posts"), style = Tokens.metadata)
    }
}

internal fun PostOpenAction(model: CommunityModel, post: CommunityPost) = { model.open(post) }

/** Follows or unfollows the post's author. */
internal fun PostMoreAction(model: CommunityModel, app: AppModel, post: CommunityPost) = { model.follow(app, post) }

/**
 * Copies the post's public URL and shows a notice, passing both language versions to the model.
 */
internal fun copy(clipboard: ClipboardManager, model: CommunityModel, post: CommunityPost) {
    clipboard.setText(AnnotatedString(post.url))
    model.inform("公开链接已复制", "Public link copied")
}

/** Opens the composer as a reply to [comment] while the page still shows [post]. */
internal fun communityReaderCompose(post: CommunityPost, page: CommunityPage?, model: CommunityModel, replyId: MutableLongState, panel: MutableState<String>, comment: CommunityComment) {
    // Does nothing unless the page still shows this post, so a reply cannot target a comment from
    // a post that has been left.
    if (page?.post?.id != post.id) return
    // Clears any earlier notice before the composer opens.
    model.notice = ""
    replyId.longValue = comment.id
    panel.value = "compose"
}

internal fun communityMemberIcon(zh: Boolean): @Composable () -> Unit = { MemberCentreIcon(zh)() }
internal fun communityCreateIcon(zh: Boolean): @Composable () -> Unit = { CreatePostIcon(zh)() }
internal fun communityTabs(zh: Boolean, model: CommunityModel): @Composable () -> Unit = { CommunityTabs(zh, model)() }
internal fun communityTabDivider(): @Composable () -> Unit = { HorizontalDivider(color = Tokens.divider) }
// The selected tab is told by its bold label, so no indicator is drawn.
internal fun communityTabIndicator(): @Composable (List<TabPosition>) -> Unit = {}
internal fun communityLanguageLabel(zh: Boolean): @Composable RowScope.() -> Unit = { LanguageLabel(zh)(this) }
/**
 * Each call creates a new handler object and returns its bound invoke.
 */
internal fun communitySearchInput(model: CommunityModel): (String) -> Unit = InputHandler(model)::invoke
internal fun communitySearch(model: CommunityModel): () -> Unit = SearchAction(model)::invoke
internal fun communityRetryAction(model: CommunityModel) = CommunityRetryDetailAction(model)
@Composable internal fun RowScope.communityRetryContent(zh: Boolean) = CommunityRetryLabel(zh).invoke(this)
@Composable internal fun RowScope.communityMoreContent(zh: Boolean) = CommunityLoadMoreLabel(zh).invoke(this)
@Composable internal fun RowScope.CommunityReaderShareContent(zh: Boolean) = with(CommunityShareLabel(zh)) { Content() }
@Composable internal fun RowScope.CommunityReaderCopyContent(zh: Boolean) = with(CommunityCopyLinkLabel(zh)) { Content() }
@Composable internal fun RowScope.CommunityReaderSubmitContent(model: CommunityModel, zh: Boolean, app: AppModel) = with(CommunityReaderSubmitLabel(model, zh, app)) { Content() }
@Composable internal fun ComposerPlaceholder(zh: Boolean, panel: MutableState<String>) = CommunityPanelHintLabel(zh, panel).Content()

/** Community text in the UI language. */
internal fun ct(zh: Boolean, chinese: String, english: String) = if (zh) chinese else english
