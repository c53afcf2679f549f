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
 * Non-positive seconds give an empty string. Example: an age of 7,200 seconds gives "2 hr ago"; a
 * week or more falls back to an absolute month-day and time in the device zone.
 */
private fun readerTime(seconds: Long, zh: Boolean): String {
    if (seconds <= 0) return ""
    // Negative ages, from a timestamp ahead of the device clock, are treated as zero and show as
    // just now.
    val age = (System.currentTimeMillis() / 1_000 - seconds).coerceAtLeast(0)
    return when {
        age < 60 -> if (zh) "刚刚" else "Just now"
        age < 3_600 -> "${age / 60}${if (zh) "分钟前" else " min ago"}"
        age < 86_400 -> "${age / 3_600}${if (zh) "小时前" else " hr ago"}"
        age < 604_800 -> "${age / 86_400}${if (zh) "天前" else " days ago"}"
        else -> DateTimeFormatter.ofPattern("MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochSecond(seconds))
    }
}

@Composable
private fun ReaderAvatar(avatar: String, author: String, size: Int = 36) {
    // The failure flag is keyed on the avatar, so a new avatar value gets a fresh load attempt.
    val failed = remember(avatar) { mutableStateOf(false) }
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Empty avatars and failed loads fall back to the author's first character at half the
        // avatar size, e.g. 18 sp for 36 dp.
        if (avatar.isEmpty() || failed.value) {
            Text(author.take(1), fontSize = (size / 2).sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (publicImageCacheUrl(avatar)) {
            AsyncImage(
                model = avatar,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { failed.value = true },
            )
        } else {
            PrivateAvatar(avatar)
        }
    }
}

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
        BadgedBox(
            badge = { count?.takeIf { it > 0 }?.let { Badge { Text(if (it > 99) "99+" else it.toString()) } } },
        ) {
            Icon(
                painterResource(icon),
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = if (selected) Tokens.brand else LocalContentColor.current,
            )
        }
    }
}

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
    val settings = remember { context.getSharedPreferences("reader-settings", Context.MODE_PRIVATE) }
    val night = remember { mutableStateOf(settings.getBoolean("night", false)) }
    // The stored scale is clamped to 0.85–1.3, so an out-of-range value such as 2.0 reads as 1.3.
    val fontScale = remember {
        mutableFloatStateOf(settings.getFloat("font", 1f).coerceIn(0.85f, 1.3f))
    }
    // The reader model lives in a store owned by this composition.
    val owningStore = remember { ViewModelStore() }
    val localOwner = remember {
        object : ViewModelStoreOwner {
            override val viewModelStore = owningStore
        }
    }
    val reader = viewModel<ReaderModel>(
        viewModelStoreOwner = localOwner,
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(
            context.applicationContext as Application,
        ),
    )
    // The key joins account id, session version and url, so signing in or out, a session change,
    // or a new url reruns sync and resets every panel flag keyed on it below.
    val sessionKey = "${app.account.id}:${app.sessionVersion}:$url"
    LaunchedEffect(sessionKey) { reader.sync(app, url) }
    // Clearing the store on dispose ends the ReaderModel when the page leaves composition; the
    // model survives recomposition only because the store and owner are remembered.
    DisposableEffect(reader, owningStore) {
        onDispose {
            owningStore.clear()
        }
    }
    // The listener keeps night mode and font scale in step with writes to the same preferences
    // made elsewhere; it is removed on dispose so no callback outlives the page.
    DisposableEffect(settings) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "night") night.value = settings.getBoolean("night", false)
            // The clamp matches the initial read, so a stored 0.5 shows as 0.85 on both paths.
            if (key == "font") fontScale.floatValue = settings.getFloat("font", 1f).coerceIn(0.85f, 1.3f)
        }
        settings.registerOnSharedPreferenceChangeListener(listener)
        onDispose { settings.unregisterOnSharedPreferenceChangeListener(listener) }
    }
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
    val saved = remember(sessionKey) { mutableStateOf<Boolean?>(null) }
    val savingState = remember(sessionKey) { mutableStateOf(false) }
    val savedRetry = remember { mutableIntStateOf(0) }
    // savedRetry is a key so that bumping it refetches the saved flag without a session change; a
    // failed lookup leaves saved as null, which is distinct from false.
    LaunchedEffect(sessionKey, savedRetry.intValue) {
        saved.value = runCatching {
            // Signed-out readers check the device-local favorites; signed-in readers ask the
            // community service for this account.
            if (!app.account.signedIn) local.saved(url) else app.communitySaved(url, app.account.id)
        }.getOrNull()
    }
    val base = MaterialTheme.colorScheme
    // Night mode replaces the whole scheme with a dark one; day mode keeps the app scheme and only
    // overrides surfaceVariant.
    val readerColors = if (night.value) {
        darkColorScheme(
            primary = Color(0xFFFF7771),
            background = Color(0xFF18191B),
            surface = Color(0xFF18191B),
            onSurface = Color(0xFFE8E8E8),
            onSurfaceVariant = Color(0xFFAFAFAF),
        )
    } else {
        base.copy(
            surfaceVariant = Color(0xFFF4F5F7),
        )
    }
    MaterialTheme(colorScheme = readerColors) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag("reader_page"),
            color = readerColors.surface,
        ) {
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
private fun act(
    app: AppModel,
    reader: ReaderModel,
    login: MutableState<Boolean>,
    target: String,
    comment: Long = 0,
) {
    // Signed-out readers only raise the sign-in prompt; the action is not queued for after
    // sign-in.
    if (!app.account.signedIn) login.value = true else reader.action(app, target, comment)
}

// Opens the comment composer for a reply to the given parent, if comments are open.
private fun write(
    data: ReaderContext?,
    app: AppModel,
    reader: ReaderModel,
    login: MutableState<Boolean>,
    composer: MutableState<Boolean>,
    parent: Long = 0,
) {
    // Nothing happens when comments are closed or context has not loaded yet, including for
    // signed-out readers, who then see no sign-in prompt.
    if (data?.commentsOpen == true) {
        if (!app.account.signedIn) {
            login.value = true
        } else {
            // The draft is edited only when the reply target changes, so reopening the composer
            // for the same parent keeps the text already typed.
            if (parent != reader.draft.reply) reader.edit(reply = parent)
            composer.value = true
        }
    }
}

@Composable
private fun ReaderSheetItem(title: String, subtitle: String, tag: String, action: () -> Unit) {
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

@Composable
private fun ReaderCommentCard(
    comment: ReaderComment,
    zh: Boolean,
    onReply: () -> Unit,
    onLike: () -> Unit,
    busy: Boolean,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = (16 * (comment.depth - 1)).dp).testTag("reader_comment_${comment.id}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ReaderAvatar(comment.avatar, comment.author, size = 32)
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(comment.author, Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF52759B))
                TextButton(onClick = onLike, modifier = Modifier.heightIn(min = 48.dp), enabled = !busy) {
                    Icon(painterResource(R.drawable.reader_thumb), null, Modifier.size(18.dp), tint = if (comment.liked) Tokens.brand else LocalContentColor.current)
                    Text(" ${comment.likes}")
                }
            }
            if (comment.aiGenerated) Text(if (zh) "AI生成内容" else "AI-generated", style = Tokens.metadata)
            SelectionContainer { Text(comment.body, fontSize = 15.sp, lineHeight = 23.sp) }
            comment.images.forEach { image -> PrivateImage(image, if (zh) "评论图片" else "Comment image", Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(readerTime(comment.createdAt, zh), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // Reply is offered only below depth 3, which caps nesting at three levels.
                if (comment.depth < 3) TextButton(onClick = onReply, modifier = Modifier.heightIn(min = 48.dp), enabled = !busy) { Text(if (zh) "回复" else "Reply", fontSize = 12.sp) }
            }
        }
    }
}

@Composable
private fun ReaderSearch(app: AppModel, close: () -> Unit) {
    val query = rememberSaveable { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val failed = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val trigger = remember { mutableIntStateOf(0) }
    val selectedContent = remember { mutableStateOf<MemberContentRoute?>(null) }
    // Zero trigger is the idle state; each increment starts one search of the current query, and a
    // newer increment cancels the one still running.
    LaunchedEffect(trigger.intValue) {
        if (trigger.intValue <= 0) return@LaunchedEffect
        searching.value = true; failed.value = false
        try {
            results.value = app.readerSearch(query.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = true
        } finally {
            searching.value = false
        }
    }
    val zh = app.language == "zh"
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().systemBarsPadding().imePadding().semantics { testTagsAsResourceId = true }) {
            ReaderSearchBody(app, selectedContent, zh, close, query, searching, trigger, failed, results)
        }
    }
}
