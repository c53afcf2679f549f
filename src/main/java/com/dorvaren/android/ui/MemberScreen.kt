/*
 * Member-area screens that pick a sub-screen from the string in MemberModel.route. MemberScreen
 * first syncs MemberModel to the current account and session, then syncs LearningModel to the app
 * language and to whether the learning route is showing. Until that sync finishes it shows a
 * spinner, then shows the screen for the route. LearningScreen switches between a searchable,
 * channel-filtered, paged item list and a detail view for the selected item. LearningState renders
 * busy, failed and empty states, and mt picks the Chinese or English string.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.LearningModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.data.BusinessMedia

@Composable
fun MemberScreen(app: AppModel) {
    // Both view models come from this one owner, so they live as long as it does and not as long
    // as this composable.
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val model = viewModel<MemberModel>(viewModelStoreOwner = owner)
    val learning = viewModel<LearningModel>(viewModelStoreOwner = owner)
    val zh = app.language == "zh"
    // With account id 42 and session version 3 the scope is "42:3". A change to either part
    // relaunches the sync below and gives the default workbench a fresh saved-state key.
    val scope = "${app.account.id}:${app.sessionVersion}"
    val stateHolder = rememberSaveableStateHolder()
    LaunchedEffect(scope) { model.sync(app.account.id, app.sessionVersion) }
    // The screen stays not ready until the model records this exact scope, so a route left over
    // from an earlier account or session is not shown before sync catches up.
    val ready = model.scope == scope
    // The learning model is told to be active only when the screen is ready and the learning route
    // is open. The effect reruns whenever the language, the route or readiness changes.
    LaunchedEffect(app.language, model.route, ready) {
        learning.sync(app.language, ready && model.route == "learning")
    }
    // The block runs once when MemberScreen enters composition. The result of
    // MemberScreenDisposer(learning) is disposed when MemberScreen leaves it.
    DisposableEffect(Unit) { MemberScreenDisposer(learning) }
    // System back is not taken here on the root route or on the workspace, discussion, manage and
    // tool routes. Those sub-screens only get close callbacks.
    BackHandler(
        ready && model.route.isNotEmpty() &&
            !model.route.startsWith("workspace:") &&
            !model.route.startsWith("discussion:") &&
            !model.route.startsWith("manage:") &&
            !model.route.startsWith("tool:")
    ) {
        // Inside learning, back first leaves an open item and only then returns to the root route.
        if (model.route == "learning" && learning.selected != null) learning.back()
        else model.open("")
    }
    // The learning route skips this spinner because LearningScreen runs its own language check
    // before drawing.
    if (!ready && model.route != "learning") {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    when {
        // substringAfter takes everything after the first colon, so "manage:x:y" passes "x:y".
        model.route.startsWith("manage:") -> ManagementScreen(app, model.route.substringAfter(':')) { model.open("") }
        model.route.startsWith("tool:") -> ToolScreen(model.route.substringAfter(':'), zh) { model.open("") }
        // The part after the colon must be a plain number, because toLong throws otherwise. The
        // app switches to tab 3 only when closeDiscussion reports true.
        model.route.startsWith("discussion:") -> DiscussionEditor(
            app,
            model.route.substringAfter(':').toLong(),
        ) { if (model.closeDiscussion()) app.selectTab(3) }
        // Only "workspace:person" receives the signed-in account id. Every other workspace gets 0.
        model.route.startsWith("workspace:") -> MemberWorkspace(
            app,
            model.route.removePrefix("workspace:"),
            if (model.route == "workspace:person") app.account.id.toLong() else 0L,
        ) { model.open("") }
        model.route == "favorites" -> LocalFavoritesScreen(app) { model.open("") }
        model.route == "inquiries" -> InquiryMailboxScreen(app) { model.open("") }
        model.route == "companyHome" -> OwnCompanyHome(app) { model.open("") }
        // Privacy and updates are opened from settings, so their back callbacks return there
        // rather than to the root.
        model.route == "privacy" -> PrivacyAndDataScreen(app) { model.open("settings") }
        model.route == "updates" -> AppUpdateScreen(app.language == "zh") { model.open("settings") }
        model.route == "all" -> AllMemberServices(app, model)
        model.route == "settings" -> {
            Column(Modifier.fillMaxSize()) {
                MemberHeader(mt(zh, "账号设置", "Account settings")) { model.open("") }
                Box(Modifier.weight(1f)) { AccountScreen(app) }
                TextButton({ model.open("privacy") }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings_privacy")) { Text(mt(zh, "隐私与数据", "Privacy and data")) }
                TextButton({ model.open("updates") }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings_updates")) { Text(mt(zh, "应用更新", "App updates")) }
            }
        }
        model.route == "signin" -> {
            Column(Modifier.fillMaxSize()) {
                MemberHeader(mt(zh, "登录 / 注册", "Sign in / Register")) { model.open("") }
                Box(Modifier.weight(1f)) { AccountScreen(app) }
            }
        }
        model.route == "learning" -> LearningScreen(learning, app) { model.open("") }
        else -> stateHolder.SaveableStateProvider("workbench:$scope") { MemberWorkbench(app, model) }
    }
}

/**
 * The title doubles as the back icon's content description. It wraps to two lines, then ends in an
 * ellipsis.
 */
@Composable
private fun MemberHeader(title: String, back: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(back, Modifier.size(48.dp)) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, title)
        }
        Text(
            title,
            Modifier.weight(1f),
            style = Tokens.title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * When fromHome is true the language check is skipped, and header back calls the caller's back
 * unless the model has detail history.
 */
@Composable
fun LearningScreen(model: LearningModel, app: AppModel, fromHome: Boolean = false, back: () -> Unit) {
    val zh = app.language == "zh"
    val media = remember { mutableStateOf<BusinessMedia?>(null) }
    // Runs on each composition while an item is selected, with an id such as "learning_video:7".
    model.selected?.let { DetailTelemetry("learning_${it.kind}:${it.id}") }
    val stateHolder = rememberSaveableStateHolder()
    // Waits until the model has loaded content for the current app language, so a list in the old
    // language is never shown.
    if (!fromHome && model.language != app.language) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    Column(Modifier.fillMaxSize().testTag("learning_screen")) {
        MemberHeader(model.selected?.title ?: mt(zh, "外贸学习", "Trade learning")) {
            // With an item open and fromHome false, back closes the item. From home with no detail
            // history, back leaves the screen instead.
            if (model.selected != null && (!fromHome || model.hasDetailHistory)) model.back()
            else back()
        }
        if (model.selected == null) {
            SharedHeader(
                zh,
                model.query,
                model::search,
                mt(zh, "搜索学习内容", "Search learning content"),
                "learning_search",
                { model.load() },
            ) {
                TextButton({ model.load() }, Modifier.heightIn(min = 48.dp)) {
                    Text(mt(zh, "搜索", "Search"))
                }
            }
            // Fixed channels come first, then one "category:<url>" channel per loaded category,
            // then four content-type channels. The channel whose id equals model.kind is drawn in
            // the button color.
            val channels = buildList {
                add("recommended" to mt(zh, "推荐", "Recommended"))
                add("latest" to mt(zh, "最新", "Latest"))
                model.page.categories.forEach { add("category:${it.url}" to it.title) }
                add("article" to mt(zh, "文章", "Articles"))
                add("video" to mt(zh, "视频", "Videos"))
                add("course" to mt(zh, "课程", "Courses"))
                add("file" to mt(zh, "资料", "Resources"))
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
            ) {
                channels.forEach { (id, name) ->
                    TextButton(
                        onClick = { model.channel(id) },
                        modifier = Modifier.heightIn(min = 48.dp).testTag("learning_channel_$id"),
                    ) {
                        Text(name, color = if (id == model.kind) Tokens.button else Tokens.text, style = Tokens.channel)
                    }
                }
            }
            // A fresh list position for every language and channel
            val listState = key(model.language, model.kind) { rememberLazyListState() }
            // Indexes past the item list, such as the state and load-more rows, report no content
            // ids.
            TrackVisibleContent(listState, "learning:${model.language}:${model.kind}") { index ->
                model.page.items.getOrNull(index)?.let { listOf("learning_${it.kind}:${it.id}") }
                    ?: emptyList<String>()
            }
            // The flow emits pairs like (10, 6) for first visible index 10 with six rows on
            // screen. It restarts when the list state or the item list changes.
            LaunchedEffect(listState, model.page.items) {
                snapshotFlow {
                    val visible = listState.layoutInfo.visibleItemsInfo
                    (visible.firstOrNull()?.index ?: 0) to visible.size
                }
                    .collect(ViewportPreloadCollector<Unit>(model))
            }
            LazyColumn(Modifier.weight(1f).testTag("learning_list"), listState) {
                // Rows are keyed by url, so urls must be unique within a page because LazyColumn
                // rejects duplicate keys.
                items(model.page.items.size, key = { model.page.items[it].url }) { LearningItemRow(model.page.items, model)(this, it) }
                item { LearningStateItem(model, zh)(this) }
                // The load-more row appears only while the page has a non-empty next marker.
                if (model.page.next.isNotEmpty()) {
                    item { LoadMoreItem(model, zh)(this) }
                }
            }
        } else {
            // Saved UI state is keyed by the selected item's url, so each item keeps its own
            // state.
            stateHolder.SaveableStateProvider("learning:${model.selected?.url}") {
                LearningContent(model, zh, media)
            }
            model.detail?.let { detail ->
                LearningSocialPanel(app, detail)
            }
        }
    }
    // The media panel is drawn after the column so it sits above it. Closing the panel clears the
    // shared state.
    media.value?.let { MediaPanel(it, zh) { media.value = null } }
}

/**
 * A spinner and the failure message can show together. The empty notice needs not busy, no
 * selection and no items.
 */
@Composable
internal fun LearningState(model: LearningModel, zh: Boolean, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (model.busy) CircularProgressIndicator(Modifier.size(28.dp))
        if (model.failed) {
            Text(
                mt(
                    zh,
                    "内容读取失败、尚未翻译或需要学习站权限",
                    "Content unavailable, untranslated or requires learning-site access",
                ),
                style = Tokens.body,
            )
            TextButton(onRetry, Modifier.heightIn(min = 48.dp)) { Text(mt(zh, "重试", "Retry")) }
        } else if (!model.busy && model.selected == null && model.page.items.isEmpty()) {
            Text(mt(zh, "暂无内容", "No content"), style = Tokens.body)
        }
    }
}

/**
 * Returns cn when zh is true and en otherwise.
 */
internal fun mt(zh: Boolean, cn: String, en: String) = if (zh) cn else en
