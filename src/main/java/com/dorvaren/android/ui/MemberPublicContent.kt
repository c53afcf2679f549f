/*
 * Shows one public content entry for a member, choosing the screen from the route kind. Community,
 * learning and the buying, supply and business kinds each hand the route to their own view model
 * and show that model's screen. Any other kind is loaded as an article and shown in a reader. View
 * model keys begin with keyPrefix so separate callers get separate models, and entryKey scopes the
 * saved "opened" flags, so each entry loads or opens only once even after state is restored.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.LearningModel
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.Article
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.LearningContracts
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.PublicEntry
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive

@Composable
internal fun MemberPublicContent(
    route: MemberContentRoute,
    app: AppModel,
    close: () -> Unit,
    keyPrefix: String = "member",
    entryKey: String = route.url,
    source: FeedItem? = null
) {
    val telemetryKey = when {
        route.kind == "article" -> source?.key ?: "${route.kind}:${route.url.trimEnd('/').substringAfterLast('/')}"
        else -> null
    }
    telemetryKey?.let { DetailTelemetry(it) }
    if (route.kind == "community") {
        val model = viewModel<CommunityModel>(key = "$keyPrefix-public-community")
        // Stays false until the load below has run, so the close check does not fire on the null
        // current value that exists before loading.
        val opened = rememberSaveable(entryKey) { mutableStateOf(false) }
        // Runs again when the language, account or session changes, and the model gets the new
        // values each time.
        LaunchedEffect(entryKey, app.language, app.account.id, app.sessionVersion) {
            model.external(entryKey, route, app.language, app.account.id, app.sessionVersion, CommunityPageReader(app))
            opened.value = true
        }
        // Once loading has run, an empty current value ends this entry through close.
        LaunchedEffect(opened.value, model.current) {
            if (opened.value && model.current == null) close()
        }
        // Keyed on Unit, so the disposable is created once and released only when this branch
        // leaves composition.
        DisposableEffect(Unit) { CommunitySyncDisposable(model, app) }
        if (model.current != null) Community(model, app) else CircularProgressIndicator()
    } else if (route.kind == "learning") {
        val model = viewModel<LearningModel>(key = "$keyPrefix-public-learning")
        val opened = rememberSaveable(entryKey) { mutableStateOf(false) }
        LaunchedEffect(entryKey) {
            // The first path segment is used as the id: "/abc/def" splits into "", "abc", "def"
            // and gives "abc".
            val id = URI(route.url).path.split('/')[1]
            model.sync(id, true)
            // Sync runs on every entry change, but the external item is opened only once per saved
            // entry, with the route's title replacing the default one.
            if (!opened.value) {
                model.openExternal(LearningContracts.identity(route.url).copy(title = route.title))
                opened.value = true
            }
        }
        DisposableEffect(Unit) { LearningSuspendDisposable(model) }
        LearningScreen(model, app, fromHome = true, back = close)
        // Back first pops the learning detail history and closes the entry only when that history
        // is empty.
        BackHandler { if (model.hasDetailHistory) model.back() else close() }
    } else if (route.kind == "buying" || route.kind == "supply" || route.kind == "business") {
        val model = viewModel<SourcingModel>(key = "$keyPrefix-public-business")
        val opened = rememberSaveable(entryKey) { mutableStateOf(false) }
        // Like the community branch, but it reloads only when the account changes and passes the
        // first path segment as the id.
        LaunchedEffect(entryKey, app.account.id) { model.external(entryKey, route, URI(route.url).path.split('/')[1], app.account.id); opened.value = true }
        LaunchedEffect(opened.value, model.current) {
            if (opened.value && model.current == null) close()
        }
        DisposableEffect(Unit) { SourcingSuspendDisposable(model) }
        if (model.current != null) Sourcing(model, app) else CircularProgressIndicator()
    } else {
        val article = remember(route.url) { mutableStateOf<Article?>(null) }
        val failed = remember(route.url) { mutableStateOf(false) }
        // Passed to the unavailable item; any change to this value restarts the load effect below,
        // which acts as a retry.
        val loadGeneration = remember { mutableIntStateOf(0) }
        LaunchedEffect(route.url, loadGeneration.intValue, app.account.id, app.sessionVersion) {
            // The owner is captured before the suspending load, so the open is recorded for the
            // account and session that started it.
            val ownerId = app.account.id
            val ownerVersion = app.sessionVersion
            // Resetting here makes a retry or a key change show the loading item again instead of
            // the old result.
            failed.value = false
            article.value = null
            try {
                val loaded = app.memberArticle(route.url)
                // If the keys changed while loading, this throws instead of writing an article
                // that belongs to an earlier load.
                coroutineContext.ensureActive()
                article.value = loaded
                app.articleOpened(route.url, ownerId, ownerVersion)
                source?.let { app.recordPublicRead(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failed.value = true
            }
        }
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 12.dp)) {
                TextButton(
                    onClick = close,
                    modifier = Modifier.heightIn(min = 48.dp).testTag("reader_back")
                ) {
                    Text(if (app.language == "") "" else "Back")
                }
                Text(if (app.language == "") "" else "Article", style = Tokens.title, modifier = Modifier.padding(vertical = 12.dp))
            }
            HorizontalDivider(color = Tokens.divider, thickness = 0.5.dp)
            LazyColumn(
                Modifier.weight(1f).testTag("article_body"),
                contentPadding = PaddingValues(horizontal = ReaderTypography.inset, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(ReaderTypography.paragraphGap)
            ) {
                // The title item is always shown, and the unavailable and loading items below
                // never show at the same time.
                item { ArticleTitleItem(route, article)(this) }
                if (failed.value) item { ContentUnavailableItem(app, loadGeneration)(this) }
                if (article.value == null && !failed.value) item { InitialLoadingItem(app)(this) }
                article.value?.let { loaded ->
                    item { ArticleMetaItem(loaded)(this) }
                    // One item is created per block, and each item receives the whole block list
                    // and its own index.
                    items(loaded.blocks.size) { BlockItem(loaded.blocks, app)(this, it) }
                }
            }
            HorizontalDivider(color = Tokens.divider, thickness = 0.5.dp)
            val readingArticle = article.value
            // The route's title is used until the article has loaded, and the last argument tells
            // the bar whether it has.
            val readingTitle = readingArticle?.title ?: route.title
            ReaderBar(app, route.url, readingTitle, readingArticle != null)
        }
        BackHandler(onBack = close)
    }
}

/**
 * The top entry of the public stack; each stack level keeps its own view models.
 */
@Composable
internal fun publicEntryContent(entry: PublicEntry, app: AppModel, index: Int) = MemberPublicContent(
    entry.route,
    app,
    app::closePublic,
    keyPrefix = "entry$index",
    entryKey = "public:${entry.serial}",
    source = entry.source,
)
