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
import coil.request.Disposable
import com.dorvaren.android.data.Account
import com.dorvaren.android.data.AnalyticsEvents
import com.dorvaren.android.data.Article
import com.dorvaren.android.data.ContentChanges
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.FeedState
import com.dorvaren.android.data.HomeChannels
import com.dorvaren.android.data.HubClient
import com.dorvaren.android.data.NewsReadHistory
import com.dorvaren.android.data.PublicEntry
import com.dorvaren.android.data.PublicNavigation
import com.dorvaren.android.data.SessionVault
import com.dorvaren.android.data.WindowPreloader
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

class AppModel(application: Application) : AndroidViewModel(application) {
    private val hub = HubClient(
        SessionVault(application),
        (application as DorvarenApplication).publicCaches.articles,
    )
    private val preferences = application.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val readPreferences = application.getSharedPreferences("local-news-reading", Context.MODE_PRIVATE)
    private val newsHistory = NewsReadHistory(
        read = { readPreferences.getString(it, null) },
        write = { key, value -> readPreferences.edit().putString(key, value).apply() },
    )
    private var newsReadRevision by mutableIntStateOf(0)
    /**
     * Any stored value other than "zh" or "en" falls back to "zh".
     */
    var language by mutableStateOf(preferences.getString("language", "zh")?.takeIf { it in setOf("zh", "en") } ?: "zh"); private set
    var selectedTab by mutableIntStateOf(0); private set
    var selectedChannel by mutableStateOf("recommend"); private set
    /**
     * A missing key yields the full catalog; unparseable stored JSON also falls back to the
     * catalog.
     */
    var homeChannels by mutableStateOf(if (!preferences.contains("home-channels-v1")) HomeChannels.catalog else runCatching {
        val array = JSONArray(preferences.getString("home-channels-v1", "[]"))
        HomeChannels.normalize((0 until array.length()).map(array::getString))
    }.getOrDefault(HomeChannels.catalog)); private set
    fun saveHomeChannels(keys: List<String>) {
        homeChannels = HomeChannels.normalize(keys)
        preferences.edit().putString("home-channels-v1", JSONArray(homeChannels).toString()).apply()
        // If the selected channel was removed, selection moves to the first remaining channel.
        if (!homeChannels.contains(selectedChannel)) channel(homeChannels.first())
    }
    var sessionVersion by mutableIntStateOf(0); private set
    var refreshVersion by mutableIntStateOf(0); private set
    var refreshScope by mutableStateOf(""); private set

    val feeds = mutableStateMapOf<String, FeedState>()
    /**
     * Feeds are keyed by session, language and channel, so logging in again or switching language
     * never shows another scope's cached items.
     */
    val viewScope get() = "$sessionVersion:$language:$selectedChannel"
    val feed get() = feeds[viewScope] ?: FeedState()

    var homePins by mutableStateOf<List<FeedItem>>(emptyList()); private set
    var homeRestoreVersion by mutableIntStateOf(0); private set
    private val homeAnchors = LinkedHashMap<String, Pair<String, Int>>()
    fun keepHomeAnchor(scope: String, key: String, offset: Int) {
        // An anchor is kept only for an item present in that scope's feed, so restoring never
        // points at a missing key.
        if ((feeds[scope]?.items ?: emptyList()).any { it.key == key }) homeAnchors[scope] = key to offset
    }
    fun homeAnchor(): Pair<String, Int>? = homeAnchors[viewScope]
    private var pinsJob: Job? = null

    var account by mutableStateOf(Account()); private set
    var sessionReady by mutableStateOf(false); private set
    var savedLoginAvailable by mutableStateOf(false); private set
    var authBusy by mutableStateOf(false); private set
    var authMessage by mutableStateOf(""); private set
    var authFailed by mutableStateOf(false); private set
    var verificationRequired by mutableStateOf(false); private set
    var restoreFailed by mutableStateOf(false); private set
    var articleItem by mutableStateOf<FeedItem?>(null); private set
    var publicEntries by mutableStateOf<List<PublicEntry>>(emptyList()); private set
    var navigationError by mutableStateOf(""); private set
    private val contentChanges = ContentChanges()

    var contentVersion by mutableLongStateOf(0L); private set
    fun contentChanges(after: Long) = contentChanges.since(after, account.id, sessionVersion)
    private fun confirmedContent(url: String, owner: Int, saved: Boolean? = null, liked: Boolean? = null) {
        // Only a signed-in owner (id above zero) that still matches the current account is
        // recorded.
        if (account.id == owner && owner > 0) {
            contentChanges.confirmed(owner, sessionVersion, url, saved, liked)
            contentVersion = contentChanges.version
        }
    }

    val readNews: Set<Long> get() {
        // Read the revision so observers recompose when history changes.
        newsReadRevision
        return newsHistory.snapshot(account.id)
    }

    fun articleOpened(url: String, owner: Int, session: Int) {
        // A read is recorded only for the same account and session that opened it, and the
        // revision advances only when the history reports a change.
        if (account.id == owner && sessionVersion == session && newsHistory.opened(owner, url)) newsReadRevision++
    }

    var article by mutableStateOf<Article?>(null); private set
    var articleBusy by mutableStateOf(false); private set
    var articleError by mutableStateOf(""); private set
    private var articleJob: Job? = null
    private var feedJob: Job? = null
    private var warmJob: Job? = null
    private var generation = 0
    private var lastHomeTap = 0L
    private var publicSerial = 0L
    private var warmKey = ""
    private val preloader = WindowPreloader(viewModelScope)
    private val imageWarm = LinkedHashMap<String, Disposable>()

    init {
        restore()
    }

    fun closePublic() { stopWarm(); publicEntries = PublicNavigation.back(publicEntries); resumeHome() }
    fun dismissNavigationError() { navigationError = "" }

    private fun loadHomePins() {
        val scope = viewScope; val lang = language; pinsJob?.cancel()
        pinsJob = viewModelScope.launch {
            try {
                val pins = hub.homePins(lang)
                // Pins that arrive after the channel, language or session changed belong to
                // another scope and are discarded.
                if (scope == viewScope) homePins = pins
            } catch (error: CancellationException) { throw error } catch (_: Exception) { if (scope == viewScope) homePins = emptyList() }
        }
    }

    fun selectTab(tab: Int) {
        AnalyticsEvents.record("screen_view", mapOf("route" to "tab_$tab"))
        // Captured before selectedTab changes, since switching back to home from another tab is
        // what triggers a resume.
        val resume = tab == 0 && selectedTab != 0
        if (tab == 0 && selectedTab == 0) {
            val now = SystemClock.elapsedRealtime()
            // A second tap on the already selected home tab within 350 ms forces a reload; the
            // stamp is then cleared so a third tap starts a new pair.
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
        if (tab != 0) stopWarm()
        if (resume) resumeHome()
    }

    fun resumeHome() {
        // Home refreshes only when it is actually visible, the session is ready, and no load is
        // already running for the current scope.
        if (selectedTab != 0 || publicEntries.isNotEmpty() || articleItem != null || !sessionReady || feed.loading) return
        // The recommend channel always goes through fetch, so the code below only ever runs for
        // other channels.
        if (selectedChannel == "recommend") { homeRestoreVersion++; fetch(true); return }
        if (selectedChannel == "recommend") loadHomePins()
        val scope = viewScope; val current = feed; val lang = language; val channel = selectedChannel
        homeRestoreVersion++
        feedJob?.cancel()
        // Bumping the generation lets the job tell whether a later resume has replaced it, even
        // within the same scope.
        val token = ++generation
        feeds[scope] = current.copy(loading = true, error = "")
        feedJob = viewModelScope.launch {
            try {
                val delays = listOf(1_500L, 2_500L)
                var latest = current
                for (attempt in 0..2) {
                    // Attempts 2 and 3 wait 1.5 s then 2.5 s, each stretched by a random 0–10 %;
                    // e.g. 1_500 * (1_000 + 73) / 1_000 = 1_609 ms.
                    if (attempt > 0) delay(delays[attempt - 1] * (1_000 + Random.nextInt(101)) / 1_000)
                    val result = if (channel == "recommend") {
                        hub.feed(lang, retry = false).let { FeedState(items = filterRecommendItems(it.items, lang), next = it.next, complete = it.complete) }
                    } else {
                        // The first attempt asks for page 1 and the retries ask for page 2.
                        hub.channelFeed(channel, lang, if (attempt == 0) 1 else 2, retry = false)
                            .let { FeedState(it.items, complete = it.complete) }
                    }
                    // A newer load or a change of session, language or channel supersedes this
                    // one, so its result is dropped rather than written over the newer scope.
                    if (scope != viewScope || token != generation) return@launch
                    // Only a non-empty result replaces the feed; an empty or null item list counts
                    // as a failed attempt and is retried.
                    if (!result.items.isNullOrEmpty()) return@launch feeds.set(scope, result)
                    // Failures are counted from the state captured before loading, so each run
                    // adds at most one failure however many attempts fail.
                    latest = current.copy(loading = false, failures = current.failures + 1)
                }
                // After three empty attempts the scope keeps its old items with loading cleared
                // and one more failure recorded.
                if (scope == viewScope && token == generation) feeds[scope] = latest
            } catch (error: CancellationException) { throw error }
        }
    }

}
