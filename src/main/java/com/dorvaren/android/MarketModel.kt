/*
 * Holds the observable state of a market price screen: the account's category subscriptions,
 * country, category, list and pig filters, the loaded list page, filter choice options and one
 * selected row's history. sync drives the lifecycle by reacting to account, language and activity
 * changes, after which load fetches a page. The list, options and detail requests each keep a Job
 * and a generation counter. Each coroutine writes its result only while its token is still
 * current, so superseded responses are dropped. List pages are cached per scope string, and pig
 * data replaces market data only for category pigs with country CN.
 */
package com.dorvaren.android

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MarketCatalog
import com.dorvaren.android.data.MarketChoices
import com.dorvaren.android.data.MarketFilter
import com.dorvaren.android.data.MarketPaginationException
import com.dorvaren.android.data.MarketRepository
import com.dorvaren.android.data.PigFilter
import com.dorvaren.android.data.PricePage
import com.dorvaren.android.data.PriceRecord
import com.dorvaren.android.data.mergePricePage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray

class MarketModel(application: Application) : AndroidViewModel(application) {
    internal val repository = MarketRepository()
    /**
     * Stores the chosen country and, per account scope, the subscription list as a JSON array
     * under "subscriptions:<scope>".
     */
    private val prefs = application.getSharedPreferences("market-v1", 0)
    var language by mutableStateOf("zh"); private set
    /**
     * A stored country is kept only if it is empty or two uppercase letters; for example a stored
     * "cn" fails the pattern and becomes "CN".
     */
    var country by mutableStateOf(prefs.getString("country", "CN").orEmpty().takeIf { it.isEmpty() || it.matches(Regex("[A-Z]{2}")) } ?: "CN"); private set
    var category by mutableStateOf("pigs"); private set
    var subscriptions by mutableStateOf(MarketCatalog.defaults); private set
    var showSubscriptions by mutableStateOf(false); private set
    var subscriptionError by mutableStateOf(""); private set
    /**
     * Either "guest" or "member:<id>"; it prefixes scope and names the subscription preference
     * key.
     */
    private var accountScope = "guest"
    /**
     * Set when no subscriptions were saved, so the next save jumps to the first chosen category
     * instead of staying near the current one.
     */
    private var firstSelection = false
    var filter by mutableStateOf(MarketFilter()); private set
    var pigFilter by mutableStateOf(PigFilter()); private set
    /**
     * Remembers the reference pig filter while the official basis is shown, so switching back can
     * restore it.
     */
    private var referencePig = PigFilter()
    var query by mutableStateOf("")
    var page by mutableStateOf<PricePage?>(null); internal set
    var loading by mutableStateOf(false); internal set
    var error by mutableStateOf(""); internal set
    var refreshRequired by mutableStateOf(false); internal set
    /**
     * Records whether the last started list load was an append, so retry knows which kind of
     * request to repeat.
     */
    private var failedAppend = false
    private var active = false
    var choices by mutableStateOf<MarketChoices?>(null); private set
    var choicesLoading by mutableStateOf(false); private set
    var choicesError by mutableStateOf(""); private set
    var countries by mutableStateOf<List<String>>(emptyList()); private set
    var countryLoading by mutableStateOf(false); private set
    var countryError by mutableStateOf(""); private set
    var selected by mutableStateOf<PriceRecord?>(null); private set
    var detailPage by mutableStateOf<PricePage?>(null); internal set
    var detailLoading by mutableStateOf(false); internal set
    var detailError by mutableStateOf(""); internal set
    var detailPeriod by mutableStateOf("1y"); private set
    internal var detailGeneration = 0
    private var job: Job? = null
    private var optionJob: Job? = null
    private var detailJob: Job? = null
    private var optionGeneration = 0
    internal var generation = 0
    // Loaded pages per scope with their load time; keeps the eight most recently used.
    internal val snapshots = object : LinkedHashMap<String, Pair<Long, PricePage>>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, PricePage>>?) = size > 8
    }
    private val labels = mutableStateMapOf<String, String>()
    val isPig get() = category == "pigs" && country == "CN"
    /**
     * Combines account, country, category, language and the string forms of both filters; it keys
     * snapshots and lets a response be dropped if any of these changed meanwhile.
     */
    val scope get() = "$accountScope:$country:$category:$language:$filter:$pigFilter"
    fun label(key: String) = labels[key].orEmpty()

    fun sync(lang: String, accountId: Long, isActive: Boolean) {
        val nextScope = if (accountId > 0) "member:$accountId" else "guest"
        // A different account discards the repository cache and snapshots, then reads that
        // account's subscriptions before resetting filters.
        if (nextScope != accountScope) { accountScope = nextScope; repository.clear(); snapshots.clear(); loadSubscriptions(); resetFilters(); selected = null }
        val wasActive = active
        if (!wasActive && isActive) {
            // On activation, subscriptions are reread if they are still the defaults or nothing is
            // saved for this account.
            if (subscriptions == MarketCatalog.defaults || !prefs.contains("subscriptions:$accountScope")) loadSubscriptions()
            category = MarketCatalog.next("pigs", subscriptions)
            resetFilters()
        }
        val languageChanged = language != lang
        language = lang
        if (languageChanged) { resetFilters(); selected = null }
        val becameActive = isActive && !wasActive
        active = isActive
        // Going inactive cancels all three jobs and bumps generation so a late list response
        // cannot write; otherwise a load runs only after activation, a language change or when no
        // page exists.
        if (!isActive) { job?.cancel(); optionJob?.cancel(); detailJob?.cancel(); generation += 1; loading = false }
        else if (becameActive || languageChanged || page == null) load()
    }
    /**
     * Parses the saved JSON array and normalizes it; with nothing saved, the defaults are used and
     * the picker opens as a first selection. On a parse error the previous subscriptions stay,
     * error "read" is set and the picker opens.
     */
    private fun loadSubscriptions() {
        val key = "subscriptions:$accountScope"
        val saved = prefs.getString(key, null)
        try {
            subscriptions = saved?.let {
                val values = JSONArray(it); MarketCatalog.normalize(buildList { for (i in 0 until values.length()) add(values.getString(i)) })
            } ?: MarketCatalog.defaults
            firstSelection = saved == null
            showSubscriptions = saved == null
            subscriptionError = ""
        } catch (_: Exception) { subscriptionError = "read"; showSubscriptions = true }
    }
    fun manage() { showSubscriptions = true }
    fun closeSubscriptions() { showSubscriptions = false }
    fun saveSubscriptions(keys: List<String>) {
        val next = MarketCatalog.normalize(keys)
        // commit writes synchronously; if it fails, nothing else changes and only error "save" is
        // set.
        if (!prefs.edit().putString("subscriptions:$accountScope", JSONArray(next).toString()).commit()) { subscriptionError = "save"; return }
        subscriptions = next
        showSubscriptions = false
        subscriptionError = ""
        // On a first selection with an empty list, the key falls back to "all".
        val key = if (firstSelection) next.firstOrNull() ?: "all" else MarketCatalog.next(category, next)
        firstSelection = false
        chooseCategory(key)
    }
    private fun resetFilters() {
        // Category "all" is sent as an empty category in the market filter.
        filter = MarketFilter(if (category == "all") "" else category, country, lang = language)
        pigFilter = PigFilter(lang = language)
        labels.clear(); query = ""; page = null; choices = null; error = ""
    }
    /**
     * An unknown key throws IllegalArgumentException; reselecting the current category with a page
     * already loaded does nothing.
     */
    fun chooseCategory(key: String) { require(MarketCatalog.entries.any { it.key == key }); if (key != category || page == null) { category = key; resetFilters(); load() } }
    fun chooseCountry(code: String) {
        // The code must be empty, one of the loaded countries, or "CN", otherwise require throws.
        require(code.isEmpty() || code in countries || code == "CN")
        if (!prefs.edit().putString("country", code).commit()) { countryError = "save"; return }
        country = code; resetFilters(); load()
    }
    fun loadCountries() {
        // A second call while countries are loading returns at once.
        if (countryLoading) return; countryLoading = true; countryError = ""
        // Cancellation is rethrown so the coroutine still stops; any other failure sets error
        // "load".
        viewModelScope.launch { try { countries = repository.countries() } catch (error: CancellationException) { throw error } catch (_: Exception) { countryError = "load" } finally { countryLoading = false } }
    }
    fun load(refresh: Boolean = false, append: Boolean = false) {
        // Appends are refused while a load runs, when the page reports no more results, or while a
        // refresh is required.
        if (!active || append && (loading || page?.hasMore != true || refreshRequired)) return
        // A snapshot of this scope younger than two minutes is shown without a request.
        val key = scope; val current = page; if (!refresh && !append) snapshots[key]?.let { if (System.currentTimeMillis() - it.first in 0..120_000) { page = it.second; error = ""; return } }
        // Filters, pig mode and cursor are captured now, so the request reflects the state at call
        // time even if the user changes it before the response arrives; non-append loads start
        // from an empty cursor.
        job?.cancel(); val token = ++generation; val pigRequest = pigFilter; val request = filter; val isPig = isPig; val cursor = if (append) current?.cursor.orEmpty() else ""; loading = true; error = ""; refreshRequired = false; failedAppend = append
        job = viewModelScope.launch {
            // A pagination error or an HTTP 400 sets refreshRequired, which blocks appends until a
            // full refresh succeeds.
            try {
                val next = if (isPig) repository.pig(pigRequest, cursor, refresh) else repository.market(request, cursor, refresh)
                // The response is merged with the page held at call time and stored with its load
                // time, but only if no newer load started and the scope is unchanged.
                if (token == generation && key == scope) { page = mergePricePage(current, next, append); snapshots[key] = System.currentTimeMillis() to page!! }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { if (token == generation) { error = "load"; refreshRequired = e is MarketPaginationException || e is HubHttpException && e.status == 400 } } finally { if (token == generation) loading = false }
        }
    }
    /**
     * A failed append is retried as an append; if a refresh is required, or the failed load was
     * not an append, a refreshing first-page load runs instead.
     */
    fun retry() { load(refresh = refreshRequired || !failedAppend, append = failedAppend && !refreshRequired) }
    fun options(kind: String) {
        // Clears the current choices and fetches the options of one filter kind for the current
        // filter; the scope check drops results after a filter or category change.
        optionJob?.cancel(); val token = ++optionGeneration; val key = scope; choices = null; choicesLoading = true; choicesError = ""
        val request = filter.copy(mode = "options", optionKind = kind)
        optionJob = viewModelScope.launch { try { val next = repository.options(request); if (token == optionGeneration && key == scope) choices = next } catch (error: CancellationException) { throw error } catch (e: Exception) { if (token == optionGeneration) choicesError = "load" } finally { if (token == optionGeneration) choicesLoading = false } }
    }
    /** The key of the current choice of a filter kind, as chooseFilter stores it. */
    fun filterKey(kind: String) = if (isPig) when (kind) {
        "basis" -> if (pigFilter.breed == "all") "official" else "reference"
        "region" -> pigFilter.region; "variety" -> pigFilter.breed; else -> pigFilter.cadence
    } else when (kind) { "region" -> filter.region; "basis" -> filter.basis; "variety" -> filter.variety; else -> filter.cadence }
    /**
     * In pig mode, basis "official" saves the reference filter and switches to breed all, region
     * CN, daily; "reference" restores it with the current period and language. Region, variety and
     * cadence changes are ignored while breed is all. In market mode, the label is kept for
     * label().
     */
    fun chooseFilter(kind: String, key: String, label: String = "") {
        if (isPig) when (kind) {
            "basis" -> if (key == "official" && pigFilter.breed != "all") {
                referencePig = pigFilter; pigFilter = pigFilter.copy(breed = "all", region = "CN", cadence = "daily")
            } else if (key == "reference" && pigFilter.breed == "all")
                pigFilter = referencePig.copy(period = pigFilter.period, lang = language)
            "region" -> if (pigFilter.breed != "all") pigFilter = pigFilter.copy(region = key)
            "variety" -> if (pigFilter.breed != "all") pigFilter = pigFilter.copy(breed = key)
            else -> if (pigFilter.breed != "all") pigFilter = pigFilter.copy(cadence = key)
        } else {
            labels[kind] = label
            // Every market filter change restarts paging at series 0.
            filter = when (kind) { "region" -> filter.copy(region = key, series = "0"); "basis" -> filter.copy(basis = key, series = "0"); "variety" -> filter.copy(variety = key, series = "0"); else -> filter.copy(cadence = key, series = "0") }
        }
        // The filter change alters scope, so load looks up a different snapshot or fetches.
        page = null; choices = null; load()
    }
    fun period(value: String) {
        // Changing the period changes scope, so the list reloads under a new cache key.
        if (isPig) pigFilter = pigFilter.copy(period = value) else filter = filter.copy(period = value)
        page = null; load()
    }
    fun open(row: PriceRecord) {
        selected = row
        // The detail history starts with the list's current period.
        detailPeriod = if (isPig) pigFilter.period else filter.period
        loadDetail()
    }
    /**
     * Bumping detailGeneration also stops a detail response already in flight from being written.
     */
    fun closeDetail() { selected = null; detailGeneration += 1; detailJob?.cancel(); detailPage = null; detailError = "" }
    fun detailPeriod(value: String) { detailPeriod = value; loadDetail() }
    fun loadDetail() {
        // Does nothing without a selected row; otherwise any earlier detail request is replaced.
        val row = selected ?: return; detailJob?.cancel(); val token = ++detailGeneration; detailPage = null; detailLoading = true; detailError = ""
        val isPig = isPig
        // Pig history is requested for the row's region in history mode.
        val pigRequest = pigFilter.copy(region = row.region, period = detailPeriod, mode = "history")
        // For market rows the row id is sent in the series field to request that row's history.
        val request = filter.copy(period = detailPeriod, series = row.id.toString())
        detailJob = viewModelScope.launch {
            try {
                val next = if (isPig) repository.pig(pigRequest) else repository.market(request)
                // A response is dropped if the detail was closed or reloaded meanwhile.
                if (token == detailGeneration) detailPage = next
            } catch (error: CancellationException) { throw error } catch (e: Exception) { if (token == detailGeneration) detailError = "load" }
            finally { if (token == detailGeneration) detailLoading = false }
        }
    }
}
