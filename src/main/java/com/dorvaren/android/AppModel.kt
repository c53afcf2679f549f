/*
 * Holds the app's screen state as an Android ViewModel: language, tab, home channel, per-scope
 * feeds, open public entries and article, and the signed-in account. Feed loads are keyed by
 * viewScope (session version, language, channel), and each request carries a generation token so
 * that results from a stale request are dropped. Most member operations go through memberCall,
 * which treats an HTTP 401 as loss of the session: it adopts hub.account, bumps sessionVersion
 * through clearFeeds and reloads. Preferences keep the language, the home channel list and
 * per-account news read history, while visible items and images are preloaded for the home tab.
 */
package com.dorvaren.android

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import com.dorvaren.android.data.Account
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.Article
import com.dorvaren.android.data.CommunityPage
import com.dorvaren.android.data.CommunityQuery
import com.dorvaren.android.data.CommunityReceipt
import com.dorvaren.android.data.CompanyArticleForm
import com.dorvaren.android.data.CompanyArticlePage
import com.dorvaren.android.data.CompanyDraft
import com.dorvaren.android.data.ContentChanges
import com.dorvaren.android.data.DiscussionResult
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.FeedLike
import com.dorvaren.android.data.FeedRequests
import com.dorvaren.android.data.FeedState
import com.dorvaren.android.data.HomeChannels
import com.dorvaren.android.data.HubClient
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.InquiryFormState
import com.dorvaren.android.data.InquiryInbox
import com.dorvaren.android.data.InquiryInput
import com.dorvaren.android.data.InquiryKey
import com.dorvaren.android.data.InquiryReceipt
import com.dorvaren.android.data.InquiryRecord
import com.dorvaren.android.data.InquiryTarget
import com.dorvaren.android.data.LearningSocial
import com.dorvaren.android.data.ManagedArticleFile
import com.dorvaren.android.data.ManagementReceipt
import com.dorvaren.android.data.MemberDraft
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberProfile
import com.dorvaren.android.data.MemberQuery
import com.dorvaren.android.data.MemberUpload
import com.dorvaren.android.data.MemberVerification
import com.dorvaren.android.data.NewsReadHistory
import com.dorvaren.android.data.ProductDraft
import com.dorvaren.android.data.PublicEntry
import com.dorvaren.android.data.PublicNavigation
import com.dorvaren.android.data.RecommendationPrefs
import com.dorvaren.android.data.SessionVault
import com.dorvaren.android.data.SubmissionDraft
import com.dorvaren.android.data.WebsiteDraft
import com.dorvaren.android.data.WindowPreloader
import com.dorvaren.android.data.publicImageCacheUrl
import com.dorvaren.android.ui.contentProperties
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Created by the ViewModel framework with the Application, which must be a DorvarenApplication
 * because the constructor casts it to reach the shared article cache.
 */
class AppModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every network call in this class goes through this client, which also keeps the saved
     * session and provides the account used as a fallback after failures.
     */
    internal val hub = HubClient(
        SessionVault(application),
        (application as DorvarenApplication).publicCaches.articles,
    )
    /**
     * Stores the chosen language and the home channel list.
     */
    private val preferences = application.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val readPreferences = application.getSharedPreferences("local-news-reading", Context.MODE_PRIVATE)
    /**
     * Adapts the reading SharedPreferences into a string store that NewsReadHistory reads and
     * writes by key.
     */
    private val newsHistory = NewsReadHistory(
        read = { readPreferences.getString(it, null) },
        write = { key, value -> readPreferences.edit().putString(key, value).apply() },
    )
    /**
     * Changes only to invalidate Compose readers of readNews, because the history itself is not
     * observable state.
     */
    private var newsReadRevision by mutableIntStateOf(0)
    /**
     * Only "zh" or "en" is accepted from storage, and any other or missing value falls back to
     * "zh".
     */
    var language by mutableStateOf(preferences.getString("language", "zh")?.takeIf { it in setOf("zh", "en") } ?: "zh"); private set
    var selectedTab by mutableIntStateOf(0); private set
    var selectedChannel by mutableStateOf("recommend"); private set
    /**
     * If the key was never written, the full catalog is used; otherwise the stored JSON string
     * array is normalized, and a parse failure also falls back to the catalog.
     */
    var homeChannels by mutableStateOf(if (!preferences.contains("home-channels-v1")) HomeChannels.catalog else runCatching {
        val array = JSONArray(preferences.getString("home-channels-v1", "[]"))
        HomeChannels.normalize((0 until array.length()).map(array::getString))
    }.getOrDefault(HomeChannels.catalog)); private set
    /**
     * The list is normalized before it is stored, so storage and state always hold the same
     * normalized list.
     */
    fun saveHomeChannels(keys: List<String>) {
        homeChannels = HomeChannels.normalize(keys)
        preferences.edit().putString("home-channels-v1", JSONArray(homeChannels).toString()).apply()
        // If the selected channel was removed, switches to the first remaining channel, which also
        // cancels and reloads the feed.
        if (!homeChannels.contains(selectedChannel)) channel(homeChannels.first())
    }
    /**
     * Bumped only by clearFeeds. Because it is part of viewScope, a bump gives every cached feed a
     * new key, and work that captured the old value can tell it is stale.
     */
    var sessionVersion by mutableIntStateOf(0); private set
    /**
     * Incremented on each explicit refresh, together with the scope that was refreshed, so
     * observers can react to the refresh.
     */
    var refreshVersion by mutableIntStateOf(0); private set
    var refreshScope by mutableStateOf(""); private set

    /**
     * Feed states keyed by viewScope, so each session, language and channel combination keeps its
     * own items and cursor.
     */
    val feeds = mutableStateMapOf<String, FeedState>()
    /**
     * For example, session 2, English, channel "recommend" gives the key "2:en:recommend".
     */
    val viewScope get() = "$sessionVersion:$language:$selectedChannel"
    /**
     * Falls back to an empty FeedState when nothing has been fetched for the current scope yet.
     */
    val feed get() = feeds[viewScope] ?: FeedState()

    var homePins by mutableStateOf<List<FeedItem>>(emptyList()); private set
    var homeRestoreVersion by mutableIntStateOf(0); private set
    /**
     * Maps a scope to the key of an item and a scroll offset, used to restore the home list
     * position.
     */
    private val homeAnchors = LinkedHashMap<String, Pair<String, Int>>()
    /**
     * Ignores anchors whose key is not among that scope's loaded items, so a restore never targets
     * a missing row.
     */
    fun keepHomeAnchor(scope: String, key: String, offset: Int) {
        if ((feeds[scope]?.items ?: emptyList()).any { it.key == key }) homeAnchors[scope] = key to offset
    }
    fun homeAnchor(): Pair<String, Int>? = homeAnchors[viewScope]
    private var pinsJob: Job? = null

    var account by mutableStateOf(Account()); internal set
    var sessionReady by mutableStateOf(false); private set
    var savedLoginAvailable by mutableStateOf(false); internal set
    var authBusy by mutableStateOf(false); internal set
    var authMessage by mutableStateOf(""); internal set
    var authFailed by mutableStateOf(false); internal set
    var verificationRequired by mutableStateOf(false); internal set
    var restoreFailed by mutableStateOf(false); internal set
    var articleItem by mutableStateOf<FeedItem?>(null); private set
    var publicEntries by mutableStateOf<List<PublicEntry>>(emptyList()); private set
    var navigationError by mutableStateOf(""); private set
    /**
     * Tracks saved and liked changes confirmed by the server, scoped to an account and a session
     * version.
     */
    private val contentChanges = ContentChanges()

    var contentVersion by mutableLongStateOf(0L); private set
    /**
     * Passes the current account and session, so a caller only sees changes made in the session it
     * is part of.
     */
    fun contentChanges(after: Long) = contentChanges.since(after, account.id, sessionVersion)
    /**
     * Only a signed-in account (id above zero) that is still the current account can record a
     * change. Anything else is dropped without an error.
     */
    private fun confirmedContent(url: String, owner: Int, saved: Boolean? = null, liked: Boolean? = null) {
        if (account.id == owner && owner > 0) {
            contentChanges.confirmed(owner, sessionVersion, url, saved, liked)
            onContentAccepted(contentChanges.version)
        }
    }

    val readNews: Set<Long> get() {
        // Read the revision so observers recompose when history changes.
        newsReadRevision
        // Returns the read history of the current account only.
        return newsHistory.snapshot(account.id)
    }

    fun articleOpened(url: String, owner: Int, session: Int) {
        // The revision is bumped only when the same account and session are still active and the
        // history reports a new entry, so reopening an article does not cause recomposition.
        if (account.id == owner && sessionVersion == session && newsHistory.opened(owner, url)) newsReadRevision++
    }

    var article by mutableStateOf<Article?>(null); private set
    var articleBusy by mutableStateOf(false); private set
    var articleError by mutableStateOf(""); private set
    private var articleJob: Job? = null
    private var feedJob: Job? = null
    private var warmJob: Job? = null
    /**
     * A request token: fetch, resumeHome and cancelFeed increment it so that feed results carrying
     * an older token can be discarded.
     */
    internal var generation = 0
    /**
     * Time of the last home tab tap in elapsedRealtime milliseconds, or 0 when no double tap is
     * pending.
     */
    private var lastHomeTap = 0L
    /**
     * Gives each pushed public entry a new id, even when the same item is opened twice.
     */
    private var publicSerial = 0L
    /**
     * Signature of the last warmVisible call, used to skip repeated calls with identical input.
     */
    private var warmKey = ""
    private val preloader = WindowPreloader(viewModelScope)
    /**
     * Image preload requests keyed by URL, so each one can be disposed when its item leaves view.
     */
    private val imageWarm = LinkedHashMap<String, Disposable>()

    init {
        // Runs while the object is still being constructed, so the first session restore and feed
        // load start as soon as the ViewModel is created.
        restore()
    }

    /**
     * Pops one public entry. resumeHome then does nothing while other entries are still open.
     */
    fun closePublic() { stopWarm(); publicEntries = PublicNavigation.back(publicEntries); resumeHome() }
    fun dismissNavigationError() { navigationError = "" }

    private fun loadHomePins() {
        // The scope and language are captured before launching, and any earlier pins request is
        // cancelled so only the latest one can write.
        val scope = viewScope; val lang = language; pinsJob?.cancel()
        pinsJob = viewModelScope.launch {
            try {
                val pins = hub.homePins(lang)
                // Pins are applied only if the user has not switched scope meanwhile. A failure
                // clears the pins instead of keeping pins from another scope.
                if (scope == viewScope) homePins = pins
            } catch (error: CancellationException) { throw error } catch (_: Exception) { if (scope == viewScope) homePins = emptyList() }
        }
    }

    fun selectTab(tab: Int) {
        // Every tap is recorded, including a repeated tap on the current tab.
        AnalyticsEvents.record("screen_view", mapOf("route" to "tab_$tab"))
        val resume = tab == 0 && selectedTab != 0
        // Two taps on the home tab within 350 ms force a refresh. For example, taps at 1000 and
        // 1300 ms are 300 ms apart, so the feed reloads and the pending tap is reset, so a third
        // tap starts a new pair.
        if (tab == 0 && selectedTab == 0) {
            val now = SystemClock.elapsedRealtime()
            if (lastHomeTap > 0L && now - lastHomeTap <= 350L) {
                loadFeed(true)
                lastHomeTap = 0L
            } else {
                lastHomeTap = now
            }
        } else {
            lastHomeTap = 0L
        }
        selectedTab = tab
        // Preloading only serves the home tab, so leaving it cancels the preload work.
        if (tab != 0) stopWarm()
        if (resume) resumeHome()
    }

    fun resumeHome() {
        // Resumes only when home is actually visible: no public entry or article on top, the
        // session restored, and no load already running.
        if (selectedTab != 0 || publicEntries.isNotEmpty() || articleItem != null || !sessionReady || feed.loading) return
        // The recommend channel is always reloaded from its first page instead of being resumed.
        if (selectedChannel == "recommend") { homeRestoreVersion++; fetch(true); return }
        if (selectedChannel == "recommend") loadHomePins()
        // State is captured before launching, so the coroutine works against the scope that was
        // current at the time of the call.
        val scope = viewScope; val current = feed; val lang = language; val channel = selectedChannel
        homeRestoreVersion++
        feedJob?.cancel()
        // A new token makes any earlier in-flight fetch for this model stale.
        val token = ++generation
        feeds[scope] = current.copy(loading = true, error = "")
        feedJob = viewModelScope.launch { runResumeHome(current, token, scope, channel, lang) }
    }

    private fun onContentAccepted(version: Long) {
        // Never moves backwards, even if confirmations arrive out of order.
        contentVersion = maxOf(contentVersion, version)
        // A confirmed change retries a refresh that had failed, but only for a signed-in, restored
        // session.
        if (sessionReady && account.id != 0 && feed.failedRefresh) {
            refreshScope = viewScope
            refreshVersion += 1
            loadFeed(true)
        }
    }

    private fun onContentCleared(version: Long) {
        if (account.id == 0) {
            // Resets the per-account refresh state once signed out; clearFeeds has
            // already bumped sessionVersion and generation, so pending feed results from
            // the old session get discarded.
            contentVersion = version
            refreshScope = ""
            refreshVersion = 0
            homePins = emptyList()
        }
    }

    init {
        val stored = preferences.getString("language", "zh") ?: "zh"
        // An unknown stored language is overwritten with the value the fallback settled on, so the bad
        // value is not read again.
        if (stored != "zh" && stored != "en") preferences.edit().putString("language", language).apply()
    }

    fun restore() {
        // A restore or sign-in already in progress makes this a no-op, so two restores never run
        // at once.
        if (authBusy) return
        authBusy = true
        authMessage = ""
        restoreFailed = false
        viewModelScope.launch {
            try {
                // On success, the restored account replaces the current one.
                account = hub.restore()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure, the account the client currently holds is used, and a failure
                // message is set for the UI.
                account = hub.account
                restoreFailed = true
                authFailed = true
                authMessage = failure(error)
            } finally {
                // Runs on success and on failure: the content tracking is reset for the resulting
                // account, and the session is marked ready before the first feed load, because
                // loadFeed does nothing until sessionReady is true.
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
        // Toggles between the only two supported languages and stores the choice.
        language = if (language == "zh") "en" else "zh"
        preferences.edit().putString("language", language).apply()
        cancelFeed()
        // loadFeed reads viewScope, which already includes the new language. If that scope has
        // cached items, no fetch starts.
        loadFeed()
        // Pins are loaded here only when no fetch started, because a refreshing fetch of the
        // recommend channel loads pins itself.
        if (sessionReady && selectedChannel == "recommend" && !feed.loading) loadHomePins()
    }

    fun channel(key: String) {
        // Unknown keys and reselecting the current channel are ignored.
        if (key in FeedRequests.channels && selectedChannel != key) {
            selectedChannel = key
            cancelFeed()
            loadFeed()
            if (sessionReady && selectedChannel == "recommend" && !feed.loading) loadHomePins()
        }
    }

    fun loadFeed(refresh: Boolean = false) {
        // Without refresh this only fills an empty, idle scope. With refresh it always fetches,
        // but only once the session is ready.
        if (!sessionReady || !refresh && (feed.loading || feed.items.isNotEmpty())) return
        if (refresh) {
            refreshScope = viewScope
            refreshVersion += 1
        }
        // Both cases fetch the first page. Paging goes through more.
        fetch(true)
    }

    fun more() {
        // Loads the next page only when no load is running and the server reported more items.
        if (!feed.loading && feed.hasMore) fetch(false)
    }

    fun retryFeed() {
        // A failed refresh or an empty list is retried from the first page, while a failed page
        // load is retried as the next page.
        if (!feed.loading) fetch(feed.failedRefresh || feed.items.isEmpty())
    }

    private fun fetch(refresh: Boolean) {
        val scope = viewScope
        // The previous state is captured so the coroutine can merge the new page into it.
        val current = feed
        val feedLanguage = language
        val channel = selectedChannel
        feedJob?.cancel()
        // Every fetch bumps generation, so a response from an earlier fetch (even one that
        // finished after cancel) is dropped by the checks in runFetch.
        val request = ++generation
        // Marks the scope as loading and clears its error, but keeps its items visible during the
        // load.
        feeds[scope] = current.copy(loading = true, error = "")
        if (refresh && channel == "recommend") loadHomePins()
        feedJob = viewModelScope.launch { runFetch(channel, current, refresh, feedLanguage, request, scope) }
    }

    fun warmVisible(items: List<FeedItem>, allowMore: Boolean) {
        // Preloads only for the visible home list, and not while a feed error is shown.
        if (articleItem != null || selectedTab != 0) return
        if (feed.error.isNotEmpty()) return
        val scope = viewScope
        val keys = items.map { it.key }
        // The cursor is part of the signature only when more pages may be preloaded, so scrolling
        // over the same items does not restart the preloads.
        val key = "$scope:$keys:${if (allowMore) feed.cursor else ""}"
        if (key == warmKey) return
        warmKey = key
        val application = getApplication<Application>()
        // At most 32 distinct image URLs, limited to those publicImageCacheUrl accepts.
        val images = items.map { it.image }.filter { publicImageCacheUrl(it) }.distinct().take(32).toSet()
        // Drop image preloads that are no longer visible
        imageWarm.keys.filter { it !in images }.forEach { imageWarm.remove(it)?.dispose() }
        images.filter { !imageWarm.containsKey(it) }.forEach { url ->
            imageWarm[url] = Coil.imageLoader(application).enqueue(ImageRequest.Builder(application).data(url).size(640).build())
        }
        val feedLanguage = language
        val channel = selectedChannel
        val cursor = feed.cursor
        // A marker entry that stands for preloading the next feed page at the current cursor.
        val next = "next-feed:$cursor"
        // Only article or post URLs with a numeric id segment, such as "/articles/123/", are
        // preloaded, plus the next-page marker when more pages exist and the cursor is not blank.
        val urls = items.filter { Regex("/(?:articles|posts)/\\d+/").containsMatchIn(it.url) }.map { it.url }.distinct() +
            (if (allowMore && feed.hasMore && cursor.isNotBlank()) listOf(next) else emptyList())
        // The preloader gets the full URL list for the scope and calls warmVisibleItem for each
        // URL it preloads.
        preloader.update(viewScope, urls) { url -> warmVisibleItem(url, next, channel, feedLanguage, cursor) }
    }

    fun open(item: FeedItem) {
        AnalyticsEvents.record("content_click", contentProperties(item.key))
        // Market items are not opened as public pages. They switch to tab 1.
        if (item.key.startsWith("market:")) {
            selectTab(1)
            return
        }
        try {
            val route = PublicNavigation.resolve(item)
            publicEntries = PublicNavigation.push(publicEntries, PublicEntry(++publicSerial, route, item))
            // Other preloads are stopped, but the one for the opened URL is kept.
            stopWarm(item.url)
        } catch (error: Exception) {
            // If the item cannot be resolved to a route, a fixed message in the current language
            // is shown instead of navigating.
            navigationError = if (language == "zh") "\u6b64\u5185\u5bb9\u94fe\u63a5\u6216\u7c7b\u578b\u6682\u4e0d\u53d7\u652f\u6301" else "This content link or type is unavailable"
        }
    }

    fun readArticle(force: Boolean = false) {
        val item = articleItem ?: return
        // The account and session are captured at the start, so a read is never recorded for an
        // account that signed in later.
        val owner = account.id
        val session = sessionVersion
        // Only one article load runs at a time. A new call cancels the previous one.
        articleJob?.cancel()
        articleJob = viewModelScope.launch {
            articleBusy = true
            articleError = ""
            try {
                val loaded = hub.article(item.url, force)
                // Results and errors apply only if the same item is still open, so a late response
                // cannot overwrite a different article.
                if (articleItem == item) {
                    article = loaded
                    // Only the account and session that opened the article may record the read
                    if (owner > 0 && account.id == owner && sessionVersion == session) {
                        // Launched on viewModelScope rather than as a child of articleJob, so
                        // closing the article does not cancel the read record.
                        viewModelScope.launch { recordArticleRead(item, owner, session) }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (articleItem == item) articleError = failure(error)
            } finally {
                if (articleItem == item) articleBusy = false
            }
        }
    }

    fun closeArticle() {
        // The load is cancelled first, so it cannot set fields after they are cleared.
        articleJob?.cancel()
        articleItem = null
        article = null
        articleBusy = false
    }

    suspend fun readCommunity(query: CommunityQuery): CommunityPage =
        try {
            hub.community(query)
        } catch (error: HubHttpException) {
            if (error.status == 401) {
                account = hub.account
                authMessage = failure(error)
                clearFeeds()
            }
            throw error
        }

    suspend fun readOwnProfile(): MemberProfile =
        try {
            hub.ownProfile()
        } catch (error: HubHttpException) {
            if (error.status == 401) {
                account = hub.account
                authMessage = failure(error)
                clearFeeds()
            }
            throw error
        }

    /**
     * The same 401 handling as readCommunity, shared by the member calls below. Other errors pass
     * through unchanged.
     */
    private suspend fun <T> memberCall(block: suspend () -> T): T =
        try {
            block()
        } catch (error: HubHttpException) {
            if (error.status == 401) {
                account = hub.account
                authMessage = failure(error)
                clearFeeds()
            }
            throw error
        }

    suspend fun readMember(query: MemberQuery): MemberPage = memberCall { hub.member(query, account.id) }

    suspend fun inquiryForm(target: InquiryTarget, owner: Int): InquiryFormState =
        memberCall { hub.inquiryForm(target, owner) }

    suspend fun sendInquiry(target: InquiryTarget, input: InquiryInput, owner: Int): InquiryReceipt {
        // The event is recorded only after a successful send, because a failure throws before this
        // point.
        val receipt = memberCall { hub.sendInquiry(target, input, owner) }
        AnalyticsEvents.record("inquiry_sent")
        return receipt
    }

    suspend fun newInquiry(target: InquiryTarget, owner: Int): InquiryFormState =
        memberCall { hub.newInquiry(target, owner) }

    suspend fun inquiryInbox(page: Int, lang: String, owner: Int): InquiryInbox =
        memberCall { hub.inquiryInbox(page, lang, owner) }

    suspend fun inquiryRecord(key: InquiryKey, lang: String, owner: Int): InquiryRecord =
        memberCall { hub.inquiryRecord(key, lang, owner) }

    suspend fun inquiryAction(
        key: InquiryKey,
        lang: String,
        action: String,
        value: String,
        owner: Int,
    ): InquiryRecord = memberCall { hub.inquiryAction(key, lang, action, value, owner) }

    suspend fun recordPublicRead(item: FeedItem) {
        val owner = account.id
        val session = sessionVersion
        // Does nothing for signed-out users.
        if (owner <= 0) return
        try {
            hub.recordRead(item, owner)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HubHttpException) {
            // A 401 clears the session only if the same account and session are still active. All
            // other failures are dropped without an error, except cancellation.
            if (e.status == 401 && account.id == owner && sessionVersion == session) {
                account = hub.account
                clearFeeds()
            }
        } catch (_: Exception) {
            // Other failures are ignored.
        }
    }

    suspend fun articleSocial(url: String, owner: Int) = memberCall { hub.articleSocial(url, owner) }
    suspend fun articleAction(url: String, action: String, body: String, comment: Long, owner: Int) = memberCall { hub.articleAction(url, action, body, comment, owner) }
    suspend fun readerContext(url: String, owner: Int) = memberCall { hub.readerContext(url, owner) }
    suspend fun readerAction(url: String, action: String, fields: Map<String, String>, owner: Int) = memberCall { hub.readerAction(url, action, fields, owner) }
    suspend fun readerImage(url: String, token: String, upload: MemberUpload?, owner: Int) = memberCall { hub.readerImage(url, token, upload, owner) }
    /** The reader's search: published member content, as (kind, url) pairs, from the member search. */
    suspend fun readerSearch(query: String) =
        readMember(MemberQuery("search", language, query.trim())).items.filter { it.url.isNotEmpty() }.map { it.kind.ifEmpty { "member" } to it.url }
    suspend fun feedLikes(keys: List<String>, owner: Int) = memberCall { hub.feedLikes(keys, owner) }
    suspend fun feedLike(item: FeedItem, owner: Int): FeedLike {
        val like = memberCall { hub.feedLike(item.key, owner) }
        // Only a like that is now on is recorded as confirmed content. An unlike result records
        // nothing.
        if (like.liked) confirmedContent(item.url, owner, liked = true)
        return like
    }

    suspend fun recommendations(owner: Int) = memberCall { hub.recommendations(owner) }
    suspend fun saveRecommendations(prefs: RecommendationPrefs, clear: Boolean, owner: Int): RecommendationPrefs {
        val saved = memberCall { hub.saveRecommendations(prefs, clear, owner) }
        // After saving, all cached feeds are dropped because their ranking may change, and the
        // current scope is refreshed.
        cancelFeed()
        feeds.clear()
        loadFeed(refresh = true)
        return saved
    }

    suspend fun companyDraft(section: String, owner: Int) = memberCall { hub.companyDraft(section, owner) }
    suspend fun saveCompany(draft: CompanyDraft, action: String, owner: Int) = memberCall { hub.saveCompany(draft, action, owner) }

    suspend fun websiteDraft(owner: Int) = memberCall { hub.websiteDraft(owner) }

    suspend fun saveWebsite(
        draft: WebsiteDraft,
        publish: Boolean,
        owner: Int
    ): ManagementReceipt = memberCall { hub.saveWebsite(draft, publish, owner) }

    suspend fun restoreWebsite(
        draft: WebsiteDraft,
        revision: Long,
        owner: Int
    ): ManagementReceipt = memberCall { hub.restoreWebsite(draft, revision, owner) }

    suspend fun companyArticleBatch(
        draft: CompanyArticlePage,
        kind: String,
        query: String,
        status: String,
        action: String,
        selected: Set<Long>,
        orders: Map<Long, Int>,
        owner: Int
    ): ManagementReceipt = memberCall {
        hub.companyArticleBatch(draft, kind, language, query, status, action, selected, orders, owner)
    }

    suspend fun companyArticles(
        kind: String,
        page: Int,
        query: String,
        status: String,
        owner: Int
    ): CompanyArticlePage = memberCall { hub.companyArticles(kind, language, page, query, status, owner) }

    suspend fun companyArticle(
        kind: String,
        id: Long,
        owner: Int
    ): CompanyArticleForm = memberCall { hub.companyArticle(kind, id, language, owner) }

    suspend fun saveCompanyArticle(
        draft: CompanyArticleForm,
        owner: Int,
        files: List<ManagedArticleFile> = emptyList(),
        progress: (Int) -> Unit = {}
    ): ManagementReceipt = memberCall { hub.saveCompanyArticle(draft, language, owner, files, progress) }

    suspend fun canRespond(
        id: Long,
        owner: Int
    ): Boolean = memberCall { hub.canRespond(id, language, owner) }

    suspend fun respond(
        id: Long,
        message: String,
        owner: Int
    ): ManagementReceipt = memberCall { hub.respond(id, language, message, owner) }

    suspend fun learningSocial(
        url: String,
        cursor: String = "",
        owner: Int = account.id
    ): LearningSocial = memberCall { hub.learningSocial(url, cursor, owner) }

    suspend fun learningAction(url: String, action: String, body: String, requestId: String, owner: Int): LearningSocial {
        val result = memberCall { hub.learningAction(url, action, body, requestId, owner) }
        // Favorite actions confirm the saved state and like actions confirm the liked state
        // reported by the server. Any other action records nothing.
        if (action in setOf("favorite", "unfavorite")) confirmedContent(url, owner, saved = result.saved)
        if (action in setOf("like", "unlike")) confirmedContent(url, owner, liked = result.liked)
        return result
    }
    suspend fun communityAction(query: CommunityQuery, action: String, fields: Map<String, String>, owner: Int): CommunityReceipt =
        memberCall { hub.communityAction(query, action, fields, owner) }
    suspend fun communitySaved(url: String, owner: Int): Boolean =
        memberCall { hub.communitySaved(url, language, owner) }

    suspend fun communityFavorite(url: String, desired: Boolean, owner: Int): Boolean {
        val result = memberCall { hub.communityFavorite(url, desired, language, owner) }
        // The returned saved state is recorded whether it is true or false, but the analytics
        // event fires only when the item ends up saved.
        confirmedContent(url, owner, saved = result)
        if (result) AnalyticsEvents.record("save_confirmed")
        return result
    }

    suspend fun saveMemberProfile(profile: MemberProfile): MemberProfile =
        memberCall { hub.saveProfile(profile, account.id) }

    suspend fun memberAction(action: String, fields: Map<String, String>): MemberPage =
        memberCall { hub.memberAction(action, fields, language, account.id) }

    suspend fun memberUpload(kind: String, peer: Long, version: Long, role: String, spec: Long, upload: MemberUpload, progress: (Int) -> Unit): MemberPage =
        memberCall { hub.uploadMember(kind, peer, version, role, spec, upload, language, progress, account.id) }

    suspend fun readProduct(id: Long = 0L, page: Int = 1): ProductDraft =
        memberCall { hub.productDraft(language, id, page, account.id) }

    suspend fun saveMemberProduct(draft: ProductDraft, action: String): ProductDraft =
        memberCall { hub.saveProduct(draft, action, language, account.id) }


    suspend fun readSubmission(kind: String) = memberCall { hub.submission(kind, account.id) }

    suspend fun publishMemberSubmission(draft: SubmissionDraft) =
        memberCall { hub.publishSubmission(draft, language, account.id) }

    suspend fun saveNewsDraft(draft: MemberDraft) = memberCall { hub.saveNewsDraft(draft, language, account.id) }

    suspend fun removeMemberFile(
        peer: Long,
        version: Long,
        binding: Long,
        kind: String = "catalogProduct",
    ): MemberPage =
        memberCall {
            hub.removeMemberFile(
                peer,
                version,
                binding,
                language,
                account.id,
                kind,
            )
        }

    suspend fun readDiscussion(
        id: Long,
        owner: Int = account.id,
    ): DiscussionResult = memberCall { hub.discussion(id, owner) }

    suspend fun discussionAction(
        action: String,
        fields: Map<String, String>,
        owner: Int = account.id,
    ): DiscussionResult = memberCall { hub.discussionAction(action, fields, owner) }

    suspend fun verifyMember(edited: MemberVerification): MemberPage =
        memberCall { hub.verifyMember(edited, language, account.id) }

    suspend fun visitPrivacy(
        enabled: Boolean,
        clear: Boolean,
    ): MemberPage =
        memberCall {
            hub.visitPrivacy(
                enabled,
                clear,
                language,
                account.id,
            )
        }

    /**
     * Not wrapped in memberCall, so a 401 here does not clear the session.
     */
    suspend fun memberArticle(url: String): Article = hub.article(url)

    // Authentication and account operations.
    fun clearAuthMessage() {
        // Resets every piece of auth feedback at once.
        authMessage = ""
        authFailed = false
        verificationRequired = false
    }

    fun authenticate(
        action: String,
        login: String = "",
        password: String = "",
        name: String = "",
    ) {
        // Ignored while another auth call is busy or before the first restore has finished.
        if (authBusy || !sessionReady) return
        authBusy = true
        clearAuthMessage()
        // The feed is cancelled before authenticating, so results loaded for the previous account
        // are dropped. authBusy is set here and is not cleared in this method.
        cancelFeed()
        viewModelScope.launch {
            runAuthentication(action, login, password, name)
        }
    }

    private fun stopWarm(keep: String? = null) {
        warmJob?.cancel()
        // With keep set, only that URL's preload survives. Clearing warmKey makes the next
        // warmVisible call recompute even if its input is unchanged.
        if (keep == null) preloader.clear() else preloader.retain(keep)
        warmKey = ""
        imageWarm.values.forEach(Disposable::dispose)
        imageWarm.clear()
    }

    private fun cancelFeed() {
        // The bumped token invalidates any feed result still in flight.
        generation++
        feedJob?.cancel()
        pinsJob?.cancel()
        homePins = emptyList()
        stopWarm()
        feeds.keys.toList().forEach { tab ->
            feeds[tab]?.takeIf(FeedState::loading)?.let { feeds[tab] = it.copy(loading = false) }
        }
    }

    internal fun clearFeeds() {
        // The feed is cancelled before sessionVersion is bumped. The new version gives every scope
        // a new key, so nothing cached from the old session is reused.
        cancelFeed()
        contentChanges.clear(account.id, ++sessionVersion)
        // Runs before contentVersion is set, and overwrites it only when signed out. The
        // assignment below then applies to every account.
        onContentCleared(contentChanges.version)
        contentVersion = contentChanges.version
        feeds.clear()
        loadFeed()
    }

    /**
     * Turns an error into a message for the UI.
     */
    internal fun failure(error: Exception): String =
        when (error) {
            is HubHttpException -> error.message.orEmpty()
            is SocketTimeoutException -> "连接超时，请重试"
            is IOException -> "网络连接失败，请检查网络后重试"
            else -> error.message?.take(300) ?: "读取失败，请重试"
        }

    override fun onCleared() {
        // Closes the client and releases pending preloads and image requests when the ViewModel is
        // destroyed.
        hub.close()
        stopWarm()
        super.onCleared()
    }
}
