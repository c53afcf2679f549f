package com.dorvaren.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.ContentChanges
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.FeedRequests
import com.dorvaren.android.data.FeedState
import com.dorvaren.android.data.HubClient
import com.dorvaren.android.data.PublicEntry
import com.dorvaren.android.data.PublicNavigation
import com.dorvaren.android.data.WindowPreloader
import com.dorvaren.android.data.publicImageCacheUrl
import com.dorvaren.android.ui.contentProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppModel(application: Application): AndroidViewModel(application) {
    private val preferences: SharedPreferences = application.getSharedPreferences("app", Context.MODE_PRIVATE)
    internal val hub = HubClient(application)
    private val preloader = WindowPreloader(viewModelScope)
    private val contentChanges: ContentChanges
    private val feeds: SnapshotStateMap<String, FeedState> = mutableStateMapOf()
    private val imageWarm: LinkedHashMap<String, Disposable> = linkedMapOf()
    internal var generation = 0
    private var publicSerial = 0L
    private var warmKey: String? = null
    private var articleJob: Job? = null
    private var feedJob: Job? = null

    init {
        contentChanges = ContentChanges(
            onAccepted = { version ->
                contentVersion = maxOf(contentVersion, version)
                if (sessionReady && account.id != 0 && feed.failedRefresh) {
                    // Refreshes a feed whose last refresh failed once newer content is accepted;
                    // nothing is fetched before the session is ready or when signed out.
                    refreshScope = viewScope
                    refreshVersion += 1
                    loadFeed(true)
                }
            },
            onCleared = { version ->
                if (!restoreRefreshing && account.id == 0) {
                    // Resets every per-account field and cancels in-flight work; bumping
                    // sessionVersion and generation makes pending feed and article results from
                    // the old session get discarded.
                    contentVersion = version
                    refreshScope = ""
                    refreshVersion = 0
                    sessionVersion += 1
                    generation += 1
                    cancelPublicLoads()
                    cancelFeed()
                    articleJob?.cancel()
                    closeArticle()
                    avatar = null
                    userPosts = emptyList()
                    homePins = null
                    homePinsBusy = false
                    homePinsError = ""
                    favorites = null
                    messages = null
                    airdrop = null
                    notice = null
                    member = null
                    memberBusy = false
                    memberError = ""
                    airdropBusy = false
                    bindEmail = ""
                    emailCode = ""
                    emailBusy = false
                    emailMessage = ""
                    authOnlyMode = false
                    selectedTab = 0
                    // Only authenticated feed scopes are dropped; public feeds stay cached.
                    FeedRequests.channels.forEach { channel -> feeds.remove("authenticated:$channel") }
                }
            },
            isCurrent = { client, version -> hub === client && contentVersion == version },
            label = "authenticated content change",
            scope = viewModelScope,
            onEvent = { event -> AnalyticsEvents.record(event) },
            logicOnly = { BuildConfig.ENABLE_LOGIC_ANALYTICS }
        )
        val stored = preferences.getString("language", "zh") ?: "zh"
        val restored = AppSession.restore(stored, contentVersion)
        // An unknown stored language is overwritten with the value restore settled on, so the bad
        // value is not read again.
        if (stored != "zh" && stored != "en") preferences.edit().putString("language", restored.language).apply()
        language = restored.language
        viewScope = restored.viewScope
        contentVersion = restored.contentVersion
    }

    fun restore() {
        if (authBusy) return
        authBusy = true
        authMessage = ""
        restoreFailed = false
        viewModelScope.launch {
            try {
                account = hub.restore()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                account = hub.account
                restoreFailed = true
                authFailed = true
                authMessage = failure(error)
            } finally {
                // Runs on success and failure alike, so sessionReady is always set and the first
                // feed load happens even when restoring the account failed.
                contentChanges.clear(account.id, sessionVersion)
                contentVersion = contentChanges.version
                savedLoginAvailable = hub.hasSavedLogin()
                authBusy = false
                sessionReady = true
                loadFeed()
            }
        }
    }

    fun switchLanguage() {
        language = if (language == "zh") "en" else "zh"
        preferences.edit().putString("language", language).apply()
        cancelFeed()
        loadFeed()
    }

    fun channel(key: String) {
        if (key in FeedRequests.channels && selectedChannel != key) {
            selectedChannel = key
            cancelFeed()
            loadFeed()
        }
    }

    fun loadFeed(refresh: Boolean = false) {
        // Without refresh, a feed that is loading or already has items is left alone; refresh
        // always forces page one.
        if (!sessionReady || !refresh && (feed.loading || feed.items.isNotEmpty())) return
        if (refresh) {
            refreshScope = viewScope
            refreshVersion += 1
        }
        fetch(true)
    }

    fun more() {
        if (!feed.loading && feed.hasMore) fetch(false)
    }

    fun retryFeed() {
        // Retries from page one if the failed call was a refresh or nothing is loaded yet,
        // otherwise retries the next page.
        if (!feed.loading) fetch(feed.failedRefresh || feed.items.isEmpty())
    }

    private fun fetch(refresh: Boolean) {
        val scope = viewScope
        // Scope, feed, language and channel are captured before launching so the result lands in
        // the scope that asked, even if the user switches channel or language meanwhile.
        val current = feed
        val feedLanguage = language
        val channel = selectedChannel
        feedJob?.cancel()
        // Every fetch bumps generation, so a response from an earlier fetch (even one that
        // finished after cancel) is dropped by the checks below.
        val request = ++generation
        feeds[scope] = current.copy(loading = true, error = "")
        if (refresh && channel == "recommend") loadHomePins()
        feedJob = viewModelScope.launch {
            try {
                val page = hub.feed(feedLanguage, channel, if (refresh) "" else current.cursor)
                // A newer request has replaced this one
                if (request != generation) return@launch
                feeds[scope] = current.copy(
                    items = if (refresh) page.items else current.items + page.items,
                    cursor = page.cursor,
                    hasMore = page.hasMore,
                    loading = false,
                    error = "",
                    failedRefresh = false
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the newest request may write back; a failure after a newer fetch started
                // must not overwrite its loading state. failedRefresh records whether the failed
                // call was a refresh, so retryFeed repeats it as one.
                if (request == generation) feeds[scope] = current.copy(loading = false, error = failure(error), failedRefresh = refresh)
            }
        }
    }

    fun warmVisible(items: List<FeedItem>, allowMore: Boolean) {
        if (articleItem != null || selectedTab != 0) return
        if (feed.error.isNotEmpty()) return
        val scope = viewScope
        val keys = items.map { it.key }
        // The key combines scope, visible item keys and, only when more may load, the cursor; an
        // unchanged key skips all warming.
        val key = "$scope:$keys:${if (allowMore) feed.cursor else ""}"
        if (key == warmKey) return
        warmKey = key
        val application = getApplication<Application>()
        // At most 32 distinct cacheable images are preloaded, requested at 640 px.
        val images = items.map { it.image }.filter { publicImageCacheUrl(it) }.distinct().take(32).toSet()
        // Drop image preloads that are no longer visible
        imageWarm.keys.filter { it !in images }.forEach { imageWarm.remove(it)?.dispose() }
        images.filter { !imageWarm.containsKey(it) }.forEach { url ->
            imageWarm[url] = Coil.imageLoader(application).enqueue(ImageRequest.Builder(application).data(url).size(640).build())
        }
        val feedLanguage = language
        val channel = selectedChannel
        val cursor = feed.cursor
        val next = "next-feed:$cursor"
        // Only article or post URLs with a numeric id are preloaded; a sentinel entry stands for
        // the next feed page when more is available.
        val urls = items.filter { Regex("/(?:articles|posts)/\\d+/").containsMatchIn(it.url) }.map { it.url }.distinct() +
            (if (allowMore && feed.hasMore && cursor.isNotBlank()) listOf(next) else emptyList())
        preloader.update(viewScope, urls) { url ->
            if (url == next) hub.feed(feedLanguage, channel, cursor) else hub.article(url, false)
        }
    }

    fun open(item: FeedItem) {
        AnalyticsEvents.record("content_click", contentProperties(item.key))
        if (item.key.startsWith("market:")) {
            selectTab(1)
            return
        }
        try {
            val route = PublicNavigation.resolve(item)
            // publicSerial gives each pushed entry a unique id, even when the same item is opened
            // twice.
            publicEntries = PublicNavigation.push(publicEntries, PublicEntry(++publicSerial, route, item))
            // Runs only after a successful push, so warming of the item is stopped only when it
            // really opens.
            stopWarm(item.url)
        } catch (error: Exception) {
            // Any failure to resolve the route shows a message in the current language instead of
            // navigating.
            navigationError = if (language == "zh") "\u6b64\u5185\u5bb9\u94fe\u63a5\u6216\u7c7b\u578b\u6682\u4e0d\u53d7\u652f\u6301" else "This content link or type is unavailable"
        }
    }

    fun readArticle(force: Boolean = false) {
        val item = articleItem ?: return
        val owner = account.id
        val session = sessionVersion
        articleJob?.cancel()
        articleJob = viewModelScope.launch {
            articleBusy = true
            articleError = ""
            try {
                val loaded = hub.article(item.url, force)
                // The article may have been closed or replaced while loading; results for another
                // item are ignored.
                if (articleItem == item) {
                    article = loaded
                    // Only the account and session that opened the article may record the read
                    if (owner > 0 && account.id == owner && sessionVersion == session) {
                        viewModelScope.launch { hub.markRead(item.url, owner, session) }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (articleItem == item) articleError = failure(error)
            } finally {
                // Only the request for the still-open item clears busy, so a newer load's busy
                // flag is not reset early.
                if (articleItem == item) articleBusy = false
            }
        }
    }

    fun closeArticle() {
        articleJob?.cancel()
        articleItem = null
        article = null
        articleBusy = false
    }
}
