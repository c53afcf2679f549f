/*
 * Wires the app at the activity level: it creates the shared view models, pushes the current
 * language, account and visible tab into each of them after every composition, and routes the
 * system Back key to whichever overlay is on top. An overlay is a non-empty publicEntries stack,
 * an open topic tag or an open article; while one is shown, the market, sourcing and community
 * models are synced as not visible. Tab content is drawn by AppScaffoldContent inside a Scaffold
 * with a five-item bottom bar, and the operations host is enabled only on the home tab when
 * nothing covers it, the session is ready and the feed is not loading.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.DorvarenApplication
import com.dorvaren.android.FeedLikesModel
import com.dorvaren.android.MarketModel
import com.dorvaren.android.OperationsModel
import com.dorvaren.android.R
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.TopicModel

/**
 * Order must match the tab labels below; both are read by the same index, and a list shorter than
 * the labels would throw at navIcons[index].
 */
private val navIcons = listOf(R.drawable.nav_home, R.drawable.nav_prices, R.drawable.nav_product, R.drawable.nav_forum, R.drawable.nav_my)

/**
 * The app's root: theme, the activity's shared view models, the tabbed scaffold around
 * [AppScaffoldContent], Back for the overlays, the navigation-error dialog and the operations host.
 */
@Composable
fun AppRoot() = DorvarenTheme {
    // Remembered so recompositions reuse one factory; it builds OperationsModel from the
    // application object and its analytics, and is passed down through LocalOperationsFactory
    // rather than used here.
    val operations = remember {
        viewModelFactory { initializer { (this[APPLICATION_KEY] as DorvarenApplication).let { OperationsModel(it, it.analytics) } } }
    }
    CompositionLocalProvider(LocalOperationsFactory provides operations) {
        // viewModel() with no key ties each model to the nearest ViewModelStoreOwner, so these
        // instances survive recomposition and configuration changes and are shared with other
        // callers on the same owner.
        val model: AppModel = viewModel()
        val topic: TopicModel = viewModel()
        val market: MarketModel = viewModel()
        val sourcing: SourcingModel = viewModel()
        val community: CommunityModel = viewModel()
        val likes: FeedLikesModel = viewModel()
        val stateHolder = rememberSaveableStateHolder()
        val zh = model.language == "zh"
        val tabs = if (zh) listOf("首页", "行情", "产品", "社区", "我的") else listOf("Home", "Prices", "Products", "Community", "Me")
        val reading = model.articleItem != null
        val overlay = model.publicEntries.isNotEmpty() || topic.tag != null || reading
        // Joins tag key, channel and language, e.g. "topic:k:c:en", so changing any of them gives
        // the topic view a separate saved-state slot; null when no topic is open.
        val topicStateKey = topic.tag?.let { "topic:${it.key}:${topic.channel}:${model.language}" }
        // SideEffect runs after every successful composition, so each sync call receives the same
        // arguments repeatedly and has to tolerate that.
        SideEffect {
            topic.sync(model.language, model.account.id, model.sessionVersion)
            // The last argument tells each tab model whether it is on screen: its tab selected and
            // no overlay on top.
            market.sync(model.language, model.account.id.toLong(), model.selectedTab == 1 && !overlay)
            sourcing.sync(model.language, model.account.id, model.selectedTab == 2 && !overlay)
            community.sync(model.language, model.account.id, model.sessionVersion, model.selectedTab == 3 && !overlay, CommunityPageReader(model))
            likes.sync(model)
        }
        // The three conditions exclude each other, giving a priority order: public entries first,
        // then the topic, then the article; when none holds, Back goes to the activity.
        BackHandler(model.publicEntries.isNotEmpty()) { model.closePublic() }
        BackHandler(model.publicEntries.isEmpty() && topic.tag != null) { topic.back() }
        BackHandler(model.publicEntries.isEmpty() && topic.tag == null && reading) { model.closeArticle() }
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the lifecycle owner so a new owner gets its own observer; the returned
        // ObserverDisposable runs when the owner changes or this leaves composition.
        DisposableEffect(lifecycleOwner) {
            // Every resume, including a return from another app, asks the model to refresh home.
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.resumeHome() }
            lifecycleOwner.lifecycle.addObserver(observer)
            ObserverDisposable(lifecycleOwner, observer)
        }
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Each index is both the tab number stored by selectTab and the position in
                    // navIcons.
                    tabs.forEachIndexed { index, label ->
                        NavigationBarItem(
                            selected = model.selectedTab == index,
                            onClick = { model.selectTab(index) },
                            icon = { Icon(painterResource(navIcons[index]), null, Modifier.size(24.dp)) },
                            label = { Text(label, style = Tokens.bottom) },
                            modifier = Modifier.testTag("nav_tab_$index"),
                        )
                    }
                }
            },
        ) { padding ->
            AppScaffoldContent(model, stateHolder, topic, topicStateKey, reading, market, sourcing, community, tabs, zh)(padding)
        }
        // The dialog stays while navigationError is non-empty; its dismiss action is remembered
        // per model.
        if (model.navigationError.isNotEmpty()) {
            val dismiss = remember(model) { DismissNavigationError(model) }
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = { TextButton(dismiss) { Text(if (zh) "知道了" else "OK") } },
                text = { Text(model.navigationError) },
            )
        }
        // The operations host is told whether it may act: session ready, home tab, no overlay and
        // the feed not loading.
        OperationsHost(model, model.sessionReady && model.selectedTab == 0 && !overlay && !model.feed.loading)
    }
}
