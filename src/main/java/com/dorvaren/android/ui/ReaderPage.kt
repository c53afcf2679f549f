/*
 * Renders the full-screen article reader. ReaderPage reads night mode and font scale from shared
 * preferences, creates a ReaderModel in a view-model store it owns, and re-syncs that model
 * whenever the account, session version or URL changes. ReaderPageBody lays out the top bar, the
 * article blocks, the comment thread and the action row, and opens sheets and dialogs from boolean
 * states that ReaderPage hands down. Likes go through act and comment writing goes through write;
 * both raise the sign-in prompt for signed-out users instead of calling the model. The saved flag
 * comes from local favorites or from AppModel depending on sign-in, and null stands for an unknown
 * state.
 */
package com.dorvaren.android.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dorvaren.android.AppModel
import com.dorvaren.android.R
import com.dorvaren.android.ReaderModel
import com.dorvaren.android.data.Article
import com.dorvaren.android.data.LocalContentFavorites
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.publicImageCacheUrl
import com.dorvaren.android.data.ReaderComment
import com.dorvaren.android.data.ReaderContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.collections.emptyList
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Formats an epoch-second timestamp as a relative age for anything under a week, and as a
 * month-day time in the device zone after that. For example, a timestamp 7,250 seconds old gives
 * 7250 / 3600 = 2, which reads "2 hr ago" in English. Each bucket uses integer division, so values
 * round down.
 */
private fun readerTime(seconds: Long, zh: Boolean): String {
    // Zero or negative timestamps count as absent and render as an empty string.
    if (seconds <= 0) return ""
    // A timestamp in the future would give a negative age, so it is clamped to zero and reads as
    // just now.
    val age = (System.currentTimeMillis() / 1_000 - seconds).coerceAtLeast(0)
    return when {
        age < 60 -> if (zh) "刚刚" else "Just now"
        age < 3_600 -> "${age / 60}${if (zh) "分钟前" else " min ago"}"
        age < 86_400 -> "${age / 3_600}${if (zh) "小时前" else " hr ago"}"
        // The bound is seven days in seconds, so an age of 604,800 or more falls through to the
        // absolute date.
        age < 604_800 -> "${age / 86_400}${if (zh) "天前" else " days ago"}"
        else -> DateTimeFormatter.ofPattern("MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochSecond(seconds))
    }
}

/**
 * Draws a circular avatar. It falls back to the author's first character when there is no image,
 * or when a directly loaded image fails.
 */
@Composable
private fun ReaderAvatar(avatar: String, author: String, size: Int = 36) {
    // Keyed on the avatar string, so a new avatar clears an earlier load failure.
    val failed = remember(avatar) { mutableStateOf(false) }
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (avatar.isEmpty() || failed.value) {
            // The letter is half the box size, so the default 36 gives 18sp. An empty author
            // leaves the circle blank.
            Text(author.take(1), fontSize = (size / 2).sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (publicImageCacheUrl(avatar)) {
            // Only avatars that pass publicImageCacheUrl are loaded here. A load error sets
            // failed, and the next composition shows the letter fallback.
            AsyncImage(
                model = avatar,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { failed.value = true },
            )
        } else {
            // Avatars that fail that check go to PrivateAvatar, and nothing in this branch sets
            // failed.
            PrivateAvatar(avatar)
        }
    }
}

/**
 * An icon button kept at least 48dp square, with an optional count badge and a brand tint when
 * selected.
 */
@Composable
private fun ReaderActionIcon(
    @DrawableRes icon: Int,
    label: String,
    tag: String,
    selected: Boolean = false,
    count: Long? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag(tag),
        enabled = enabled,
    ) {
        // A null, zero or negative count shows no badge. Counts above 99 are capped in the label,
        // so 150 shows as 99+.
        BadgedBox(
            badge = { count?.takeIf { it > 0 }?.let { Badge { Text(if (it > 99) "99+" else it.toString()) } } },
        ) {
            // The label is also the content description, so it serves as the button's accessible
            // name.
            Icon(
                painterResource(icon),
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = if (selected) Tokens.brand else LocalContentColor.current,
            )
        }
    }
}

/**
 * Entry point of the reader for one URL. The caller supplies the article's own loading and failure
 * state; comments, likes and the saved flag are handled here and in the body.
 */
@Composable
fun ReaderPage(
    app: AppModel,
    url: String,
    title: String,
    article: Article?,
    loading: Boolean,
    failed: Boolean,
    retry: () -> Unit,
    close: () -> Unit,
) {
    val zh = app.language == "zh"
    val context = LocalContext.current
    // Remembered once per composition. Night mode and font scale live under the keys night and
    // font in this private preferences file.
    val settings = remember { context.getSharedPreferences("reader-settings", Context.MODE_PRIVATE) }
    val night = remember { mutableStateOf(settings.getBoolean("night", false)) }
    val fontScale = remember {
        // The stored scale is clamped to 0.85–1.3, so a stored 2.0 reads back as 1.3.
        mutableFloatStateOf(settings.getFloat("font", 1f).coerceIn(0.85f, 1.3f))
    }
    // The reader model lives in a store owned by this composition.
    val owningStore = remember { ViewModelStore() }
    // Passing this owner to viewModel puts the ReaderModel in the page's own store, not the one
    // from LocalViewModelStoreOwner.
    val localOwner = remember {
        object : ViewModelStoreOwner {
            override val viewModelStore = owningStore
        }
    }
    // AndroidViewModelFactory needs the Application, which is why the application context is cast.
    val reader = viewModel<ReaderModel>(
        viewModelStoreOwner = localOwner,
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(
            context.applicationContext as Application,
        ),
    )
    // Combines account id, session version and URL. Signing in or out, a new session version or a
    // new URL changes the key, which re-runs sync and resets every state keyed on it below.
    val sessionKey = "${app.account.id}:${app.sessionVersion}:$url"
    LaunchedEffect(sessionKey) { reader.sync(app, url) }
    DisposableEffect(reader, owningStore) {
        onDispose {
            // Clearing the store on dispose releases the ReaderModel when the page leaves the
            // composition.
            owningStore.clear()
        }
    }
    DisposableEffect(settings) {
        // Keeps the in-memory night flag and font scale in step with later writes to the
        // preferences, using the same clamp as the first read.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "night") night.value = settings.getBoolean("night", false)
            if (key == "font") fontScale.floatValue = settings.getFloat("font", 1f).coerceIn(0.85f, 1.3f)
        }
        // Registered once per preferences instance and removed on dispose, so a page that has left
        // the composition stops reacting.
        settings.registerOnSharedPreferenceChangeListener(listener)
        onDispose { settings.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The panel flags survive configuration changes but are keyed on the session key, so a new
    // account, session or URL closes them.
    val more = rememberSaveable(sessionKey) { mutableStateOf(false) }
    val fontPanel = rememberSaveable(sessionKey) { mutableStateOf(false) }
    val composer = rememberSaveable(sessionKey) { mutableStateOf(false) }
    val loginPrompt = rememberSaveable(sessionKey) { mutableStateOf(false) }
    val report = rememberSaveable(sessionKey) { mutableStateOf(false) }
    val search = rememberSaveable(sessionKey) { mutableStateOf(false) }
    val aboutAccount = rememberSaveable(sessionKey) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val scroll = rememberLazyListState()
    val data = reader.context
    val local = remember(url, sessionKey) { LocalContentFavorites(context.applicationContext) }
    // Null means unknown: either not read yet, or the last read or write failed. The save button
    // handles null differently from true and false.
    val saved = remember(sessionKey) { mutableStateOf<Boolean?>(null) }
    val savingState = remember(sessionKey) { mutableStateOf(false) }
    // Not keyed on the session, so the counter carries over; each increment re-runs the read
    // below.
    val savedRetry = remember { mutableIntStateOf(0) }
    // Runs on each session change and each retry bump. Signed-out users read the local favorites;
    // signed-in users ask AppModel with their account id.
    LaunchedEffect(sessionKey, savedRetry.intValue) {
        // runCatching turns any failure into null, so a failed read leaves the state unknown
        // instead of false.
        saved.value = runCatching {
            if (!app.account.signedIn) local.saved(url) else app.communitySaved(url, app.account.id)
        }.getOrNull()
    }
    val base = MaterialTheme.colorScheme
    // Night mode uses a fixed dark scheme that sets its own primary, background, surface and text
    // colors, leaving the other roles at darkColorScheme defaults.
    val readerColors = if (night.value) {
        darkColorScheme(
            primary = Color(0xFFFF7771),
            background = Color(0xFF18191B),
            surface = Color(0xFF18191B),
            onSurface = Color(0xFFE8E8E8),
            onSurfaceVariant = Color(0xFFAFAFAF),
        )
    } else {
        // Day mode keeps the current app scheme and replaces only surfaceVariant, which backs the
        // avatar circles.
        base.copy(
            surfaceVariant = Color(0xFFF4F5F7),
        )
    }
    // Everything below reads this scheme through MaterialTheme.colorScheme, including the comment
    // cards.
    MaterialTheme(colorScheme = readerColors) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag("reader_page"),
            color = readerColors.surface,
        ) {
            // Panel states are passed as holders, so the body and its sheets change them in place
            // and the keyed resets above still apply.
            ReaderPageBody(
                moreState = more,
                fontPanelState = fontPanel,
                reportState = report,
                data = data,
                authorInfoState = aboutAccount,
                app = app,
                readerModel = reader,
                composerState = composer,
                loginState = loginPrompt,
                searchState = search,
                colors = readerColors,
                article = article,
                list = scroll,
                title = title,
                zh = zh,
                loading = loading,
                failed = failed,
                retry = retry,
                close = close,
                fontState = fontScale,
                scope = scope,
                savedState = saved,
                savingState = savingState,
                url = url,
                favorites = local,
                savedRetryState = savedRetry,
                context = context,
                nightSharedPreferences = settings,
                night = night,
            )
        }
    }
}

// Runs a reader action, or asks for sign-in first.
internal fun act(
    app: AppModel,
    reader: ReaderModel,
    login: MutableState<Boolean>,
    target: String,
    comment: Long = 0,
) {
    // For signed-out users, only the prompt is raised and nothing is sent to the model.
    if (!app.account.signedIn) login.value = true else reader.action(app, target, comment)
}

// Opens the comment composer for a reply to the given parent, if comments are open.
internal fun write(
    data: ReaderContext?,
    app: AppModel,
    reader: ReaderModel,
    login: MutableState<Boolean>,
    composer: MutableState<Boolean>,
    parent: Long = 0,
) {
    // Does nothing while the context is null or comments are closed; the write button is disabled
    // in those cases too.
    if (data?.commentsOpen == true) {
        if (!app.account.signedIn) {
            login.value = true
        } else {
            // A parent of 0 addresses the article itself. Edit is called only when the reply
            // target differs from the draft's.
            if (parent != reader.draft.reply) reader.edit(reply = parent)
            composer.value = true
        }
    }
}

/**
 * A tappable tile, at least 80dp wide, with a large title over a small caption.
 */
@Composable
internal fun ReaderSheetItem(title: String, subtitle: String, tag: String, action: () -> Unit) {
    // The click area includes the padding, and the test tag is on the same node as the click.
    Column(
        Modifier
            .widthIn(min = 80.dp)
            .clickable(onClick = action)
            .padding(4.dp)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 28.sp)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, fontSize = 12.sp)
    }
}

/**
 * One comment row, indented by depth. Its like and reply buttons are disabled while busy is true.
 */
@Composable
internal fun ReaderCommentCard(
    comment: ReaderComment,
    zh: Boolean,
    onReply: () -> Unit,
    onLike: () -> Unit,
    busy: Boolean,
) {
    // Indentation is 16dp per level past the first: depth 1 gives 0dp and depth 3 gives 32dp.
    Row(
        Modifier.fillMaxWidth().padding(start = (16 * (comment.depth - 1)).dp).testTag("reader_comment_${comment.id}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ReaderAvatar(comment.avatar, comment.author, size = 32)
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Author names use a fixed color that does not change with night mode.
                Text(comment.author, Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF52759B))
                // Shows the like count beside the thumb, tinted with the brand color when the
                // viewer has liked the comment.
                TextButton(onClick = onLike, modifier = Modifier.heightIn(min = 48.dp), enabled = !busy) {
                    Icon(painterResource(R.drawable.reader_thumb), null, Modifier.size(18.dp), tint = if (comment.liked) Tokens.brand else LocalContentColor.current)
                    Text(" ${comment.likes}")
                }
            }
            // AI-generated comments get a label above the body.
            if (comment.aiGenerated) Text(if (zh) "AI生成内容" else "AI-generated", style = Tokens.metadata)
            // The body is selectable so readers can copy the text.
            SelectionContainer { Text(comment.body, fontSize = 15.sp, lineHeight = 23.sp) }
            // Each attached image is drawn full width and at most 240dp tall.
            comment.images.forEach { image -> PrivateImage(image, if (zh) "评论图片" else "Comment image", Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(readerTime(comment.createdAt, zh), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // Reply is offered only below depth 3, so replies from this card nest at most
                // three levels.
                if (comment.depth < 3) TextButton(onClick = onReply, modifier = Modifier.heightIn(min = 48.dp), enabled = !busy) { Text(if (zh) "回复" else "Reply", fontSize = 12.sp) }
            }
        }
    }
}

/**
 * A full-screen search dialog. A search runs each time trigger changes to a positive value, using
 * the query at that moment.
 */
@Composable
private fun ReaderSearch(app: AppModel, close: () -> Unit) {
    // The query survives configuration changes; results, the error flag and the selected route do
    // not.
    val query = rememberSaveable { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val failed = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val trigger = remember { mutableIntStateOf(0) }
    val selectedContent = remember { mutableStateOf<MemberContentRoute?>(null) }
    LaunchedEffect(trigger.intValue) {
        // The starting value 0 means no search has been asked for, so the first composition does
        // nothing.
        if (trigger.intValue <= 0) return@LaunchedEffect
        // A new search clears the error flag but leaves the earlier results in place until the new
        // ones arrive.
        searching.value = true; failed.value = false
        try {
            results.value = app.readerSearch(query.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = true
        } finally {
            // Reset on success, failure and cancellation alike.
            searching.value = false
        }
    }
    val zh = app.language == "zh"
    // usePlatformDefaultWidth false lets the dialog fill the screen. System bar and keyboard
    // insets are applied by the surface inside.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The dialog is its own window, so its test tags are exposed as resource ids here as well.
        Surface(Modifier.fillMaxSize().systemBarsPadding().imePadding().semantics { testTagsAsResourceId = true }) {
            ReaderSearchContent(app, selectedContent, zh, close, query, searching, trigger, failed, results)
        }
    }
}

/**
 * The reader's page: the bar (back, search, more), the article with its author, the comments, the
 * action row (comment, like, comments, save), and the sheets and dialogs that the states open.
 */
@Composable
private fun ReaderPageBody(
    moreState: MutableState<Boolean>,
    fontPanelState: MutableState<Boolean>,
    reportState: MutableState<Boolean>,
    data: ReaderContext?,
    authorInfoState: MutableState<Boolean>,
    app: AppModel,
    readerModel: ReaderModel,
    composerState: MutableState<Boolean>,
    loginState: MutableState<Boolean>,
    searchState: MutableState<Boolean>,
    colors: ColorScheme,
    article: Article?,
    list: LazyListState,
    title: String,
    zh: Boolean,
    loading: Boolean,
    failed: Boolean,
    retry: () -> Unit,
    close: () -> Unit,
    fontState: MutableFloatState,
    scope: CoroutineScope,
    savedState: MutableState<Boolean?>,
    savingState: MutableState<Boolean>,
    url: String,
    favorites: LocalContentFavorites,
    savedRetryState: MutableIntState,
    context: Context,
    nightSharedPreferences: SharedPreferences,
    night: MutableState<Boolean>,
) {
    // While busy is true, writing, liking, liking comments, replying and sending a report are
    // disabled.
    val busy = readerModel.busy
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each icon helper returns a composable lambda, which is invoked inside the button
            // content.
            IconButton(close, Modifier.testTag("reader_back"), content = { ReaderPageBackIcon(zh)() })
            Spacer(Modifier.weight(1f))
            IconButton({ searchState.value = true }, Modifier.testTag("reader_search"), content = { ReaderPageSearchIcon(zh)() })
            IconButton({ moreState.value = true }, Modifier.testTag("reader_more"), content = { ReaderPageMoreIcon(zh)() })
        }
        HorizontalDivider(color = Tokens.divider, thickness = 0.5.dp)
        // Fills all the height between the top bar and the action row.
        LazyColumn(
            Modifier.weight(1f).testTag("article_body"),
            state = list,
            contentPadding = PaddingValues(horizontal = ReaderTypography.inset, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(ReaderTypography.paragraphGap),
        ) {
            // Index 0 is always the title item; the comments jump below depends on this item
            // order.
            item { ReaderPageTitleItem(article, title, colors, fontState)(this) }
            // The author row appears only once the context has an author, and tapping it opens the
            // author dialog.
            data?.author?.let { author ->
                item {
                    Row(Modifier.fillMaxWidth().clickable { authorInfoState.value = true }.testTag("reader_author"), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        ReaderAvatar(author.avatar, author.name)
                        Text(author.name, Modifier.weight(1f), fontSize = 14.sp)
                        Text(readerTime(author.publishedAt, zh), color = colors.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
            // Failure wins over loading: the failure text and retry button share one item.
            // Otherwise a single loading item shows while the article is loading or absent.
            if (failed) item {
                Text(if (zh) "文章读取失败" else "The article could not be loaded", style = Tokens.body)
                TextButton(retry, content = { ReaderRetryLabel(zh)(this) })
            } else if (loading || article == null) item { ContentLoading(zh) }
            // Each block gets the reader body style scaled by the font factor; with a 16sp body, a
            // factor of 1.3 gives 20.8sp.
            article?.let { loaded ->
                items(loaded.blocks.size) { index ->
                    ArticleBlock(loaded.blocks[index], zh, ReaderTypography.body.copy(color = colors.onSurface, fontSize = ReaderTypography.body.fontSize * fontState.floatValue))
                }
            }
            // When shown, this notice adds one item before the comments heading, and the jump
            // count includes it.
            if (readerModel.unavailable) item { Text(if (zh) "评论暂不可用" else "Comments are unavailable", style = Tokens.hint) }
            data?.let { loaded ->
                item { Text(if (zh) "评论 ${loaded.commentCount}" else "Comments ${loaded.commentCount}", style = Tokens.title, modifier = Modifier.testTag("reader_comments_title")) }
                // Comments are keyed by id, so rows keep their identity when the list changes.
                items(loaded.comments.size, key = { loaded.comments[it].id }) { ReaderCommentItem(loaded.comments, zh, loaded, app, loginState, readerModel, composerState)(this, it) }
            }
            // This status item is always present, even before any context has arrived.
            item { ReaderCommentsStatusItem(data, zh, colors, readerModel, app)(this) }
        }
        // Model notices sit between the list and the action row.
        if (readerModel.notice.isNotEmpty()) Text(readerModel.notice, Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("reader_notice"), style = Tokens.hint)
        HorizontalDivider(color = Tokens.divider, thickness = 0.5.dp)
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Enabled only when comments are open and the model is idle. The default parent 0
            // starts a top-level comment.
            TextButton({ write(data, app, readerModel, loginState, composerState) }, Modifier.weight(1f).testTag("reader_write"), enabled = data?.commentsOpen == true && !busy) {
                // Only an explicit closed flag shows the closed label; a null context keeps the
                // prompt text, with the button disabled.
                Text(if (data?.commentsOpen == false) (if (zh) "评论已关闭" else "Comments closed") else (if (zh) "写评论…" else "Write a comment…"))
            }
            // Liking needs a loaded context, which also supplies the selected tint and the badge
            // count.
            ReaderActionIcon(R.drawable.reader_thumb, if (zh) "点赞" else "Like", "reader_like", data?.liked == true, data?.likes, data != null && !busy) {
                // The current liked flag picks the action, so each tap toggles between like and
                // unlike.
                act(app, readerModel, loginState, if (data?.liked == true) "unlike" else "like")
            }
            // Jumps to the comments heading. Unlike the other actions, this button stays enabled
            // without a context or while busy.
            ReaderActionIcon(R.drawable.reader_comments, if (zh) "评论" else "Comments", "reader_comments", count = data?.commentCount) {
                // The comments' heading follows the title, the author, the loading or failure row, the blocks and the unavailable notice.
                val heading = 1 + (if (data?.author != null) 1 else 0) + (if (failed || loading || article == null) 1 else 0) + (article?.blocks?.size ?: 0) + (if (readerModel.unavailable) 1 else 0)
                // For example, with an author, a loaded article of 5 blocks and comments
                // available: heading = 1 + 1 + 0 + 5 + 0 = 7, the index of the comments heading
                // item.
                scope.launch { list.animateScrollToItem(heading) }
            }
            // Disabled while a save is in flight, so taps cannot overlap. The icon is highlighted
            // only when the state is known to be saved.
            ReaderActionIcon(R.drawable.member_favorite, if (zh) "收藏" else "Save", "reader_save", savedState.value == true, enabled = !savingState.value) {
                val current = savedState.value
                // An unknown state is read again instead of toggled.
                if (current == null) { savedRetryState.intValue++; return@ReaderActionIcon }
                // Set before launching, so the button disables at once.
                savingState.value = true
                scope.launch {
                    try {
                        // A signed-out save goes to local favorites under the article title, or
                        // under the passed title before the article loads, and the flipped value
                        // is assumed. A signed-in save takes the value AppModel returns.
                        savedState.value = if (!app.account.signedIn) { favorites.set(url, article?.title ?: title, !current); !current } else app.communityFavorite(url, !current, app.account.id)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // Any other failure makes the state unknown, so the next tap re-reads it
                        // instead of toggling.
                        savedState.value = null
                    } finally {
                        // Runs on every outcome, including cancellation, so the button is enabled
                        // again.
                        savingState.value = false
                    }
                }
            }
        }
    }
    // Dismissing the sheet only clears its flag. The sheet content gets the font, report, sign-in
    // and night states so it can open those in turn.
    if (moreState.value) ModalBottomSheet({ moreState.value = false }) {
        ReaderSheetContent(zh, url, article, title, context, moreState, nightSharedPreferences, fontPanelState, app, reportState, loginState, night).invoke()
    }
    // The font panel gets both the preferences and the live scale state.
    if (fontPanelState.value) ModalBottomSheet({ fontPanelState.value = false }) { ReaderFontSizeOptions(zh, nightSharedPreferences, fontState)() }
    // The composer reports closing through its callback, which clears the flag.
    if (composerState.value) ReaderComposer(app, readerModel) { composerState.value = false }
    if (searchState.value) ReaderSearch(app) { searchState.value = false }
    if (reportState.value) {
        // Remembered only while the dialog is shown, so reopening starts with an empty reason.
        val reason = rememberSaveable { mutableStateOf("") }
        // Typed reasons are capped at 1000 characters. Send needs 10 to 1000 characters after
        // trimming, so "   spam   " counts as 4 and stays disabled. Sending passes the trimmed
        // reason and closes the dialog without waiting for a result.
        AlertDialog(
            onDismissRequest = { reportState.value = false },
            confirmButton = {
                TextButton({ readerModel.action(app, "report", reason = reason.value.trim()); reportState.value = false }, Modifier.testTag("reader_report_send"), enabled = reason.value.trim().length in 10..1000 && !busy) {
                    Text(if (zh) "提交举报" else "Report")
                }
            },
            dismissButton = { TextButton({ reportState.value = false }) { CancelLabel(zh).invoke(this) } },
            title = { Text(if (zh) "举报" else "Report") },
            text = { OutlinedTextField(reason.value, { reason.value = it.take(1000) }, Modifier.testTag("reader_report_reason"), placeholder = { Text(if (zh) "举报原因（至少10个字）" else "Reason (10 characters or more)") }) },
        )
    }
    // Shown only with a loaded context; an empty bio shows a placeholder.
    if (authorInfoState.value && data != null) AlertDialog(
        onDismissRequest = { authorInfoState.value = false },
        confirmButton = { TextButton({ authorInfoState.value = false }) { Text(if (zh) "关闭" else "Close") } },
        title = { Text(data.author.name) },
        text = { Text(data.author.bio.ifEmpty { if (zh) "暂无简介" else "No introduction" }) },
    )
    // Sign-in opens full screen, and backing out only clears the prompt flag.
    if (loginState.value) Dialog({ loginState.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            // Signing in changes the session key, which resets the prompt with the other panels.
            LoginScreen(app, onBack = { loginState.value = false }, onSwitchShell = {})
        }
    }
}
