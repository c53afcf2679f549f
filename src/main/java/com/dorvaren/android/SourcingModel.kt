/*
 * Backs a sourcing screen with two layers: a tabbed feed and a stack of detail routes. Feed state
 * lives in `pages`, keyed by the `scope` string. Detail data for products, companies, catalogues
 * and trades lives in maps keyed by route key and is pruned when a route leaves the stack. `sync`
 * must run first, because `load` does nothing until the model is marked active. Each feed or
 * detail request captures a generation counter, and its result is written only if no newer request
 * or cancellation has bumped that counter. `warm` prefetches images, details and the next feed
 * page for what is on screen.
 */
package com.dorvaren.android

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import com.dorvaren.android.data.BusinessContracts
import com.dorvaren.android.data.BusinessDetail
import com.dorvaren.android.data.BusinessRepository
import com.dorvaren.android.data.BusinessUrls
import com.dorvaren.android.data.CompanyCatalogue
import com.dorvaren.android.data.CompanyPublicPage
import com.dorvaren.android.data.CompanyUrls
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.SourcingRequest
import com.dorvaren.android.data.TradeClient
import com.dorvaren.android.data.TradeContracts
import com.dorvaren.android.data.TradeDetail
import com.dorvaren.android.data.WindowPreloader
import com.dorvaren.android.data.publicImageCacheUrl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SourcingModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws if the application is not a `DorvarenApplication`, and the shared product
     * cache is pruned once on the IO dispatcher at construction.
     */
    private val publicCache = (application as DorvarenApplication).publicCaches.products
    private val repo = BusinessRepository(cache = publicCache)
    /**
     * Holds the two country picks so they survive restarts, and `getString` falls back to an empty
     * string when nothing is stored.
     */
    private val prefs = application.getSharedPreferences("sourcing-v1", Context.MODE_PRIVATE)
    var language by mutableStateOf("zh"); private set
    var tab by mutableIntStateOf(0); private set
    /**
     * `supplierCountry` applies to every tab except 3, which uses `buyingCountry`.
     */
    var supplierCountry by mutableStateOf(prefs.getString("supplierCountry", "").orEmpty()); private set
    var buyingCountry by mutableStateOf(prefs.getString("buyingCountry", "").orEmpty()); private set
    var countries by mutableStateOf(emptyList<String>()); private set
    var countryBusy by mutableStateOf(false); private set
    var countryError by mutableStateOf(false); private set
    /**
     * Each account, language, tab and country combination keeps its own feed state, so returning
     * to an earlier combination shows its items without reloading.
     */
    val pages = mutableStateMapOf<String, SourcingState>()
    val inputs = mutableStateMapOf<String, String>()
    val queries = mutableStateMapOf<String, String>()
    /**
     * `doubleTap` bumps `resetToken` and sets `resetScope` together, so observers can react to a
     * reset of one particular scope.
     */
    var resetToken by mutableIntStateOf(0); private set
    var resetScope by mutableStateOf(""); private set
    /**
     * The back stack of detail routes, capped at 20 entries by `push`.
     */
    var routes by mutableStateOf(emptyList<BusinessRoute>()); private set
    val products = mutableStateMapOf<String, BusinessDetail>()
    val trades = mutableStateMapOf<String, TradeDetail>()
    private val tradeClient = TradeClient()
    val companies = mutableStateMapOf<String, CompanyPublicPage>()
    val catalogues = mutableStateMapOf<String, CompanyCatalogue>()
    val errors = mutableStateMapOf<String, String>()
    val busy = mutableStateMapOf<String, Boolean>()
    val mediaErrors = mutableStateMapOf<String, Boolean>()
    /**
     * Records whether the last `loadRoute` for a route was an append, so `retryRoute` repeats the
     * same kind of request.
     */
    private val retryAppend = mutableStateMapOf<String, Boolean>()
    /**
     * Number of catalogue products shown per route, starting at 20 and growing in steps of 20.
     */
    private val visibleCounts = mutableStateMapOf<String, Int>()
    private val preloader = WindowPreloader(viewModelScope)
    /**
     * Coil requests keyed by image URL, kept so they can be disposed once they are no longer
     * wanted.
     */
    private val imagePreloads = LinkedHashMap<String, Disposable>()
    private var account = 0
    private var active = false
    /**
     * Time of a pending first tap; 0 means no tap is pending.
     */
    private var lastTap = 0L
    private var job: Job? = null
    private var detailJob: Job? = null
    private var warmJob: Job? = null
    /**
     * Bumped on every feed request or cancellation; a coroutine whose captured value differs
     * discards its result.
     */
    private var generation = 0
    private var detailGeneration = 0
    /**
     * Makes route keys unique even for a repeated URL, so pushing the same page twice gives keys
     * such as "3:url" and "4:url".
     */
    private var routeSerial = 0
    private var externalEntry = ""
    init {
        viewModelScope.launch(Dispatchers.IO) { publicCache.prune() }
    }
    /**
     * Tab 3 uses `buyingCountry`; every other tab uses `supplierCountry`.
     */
    val country get() = if (tab == 3) buyingCountry else supplierCountry
    /**
     * For account 7, language "zh", tab 2 and no supplier country chosen, this yields "7:zh:2:".
     */
    val scope get() = "$account:$language:$tab:$country"
    /**
     * Falls back to a fresh `SourcingState` without storing it in `pages`.
     */
    val page get() = pages[scope] ?: SourcingState()
    val current get() = routes.lastOrNull()
    /**
     * Defaults to 20 when there is no route or no count has been recorded.
     */
    val productVisible get() = current?.let { visibleCounts[it.key] } ?: 20
    /**
     * With a key, only that preloader entry is retained, while image preloads are always disposed.
     */
    private fun stopPreloads(keep: String? = null) {
        if (keep == null) preloader.clear() else preloader.retain(keep)
        imagePreloads.values.forEach { it.dispose() }
        imagePreloads.clear()
    }
    /**
     * Syncs with `isActive` false, which cancels the feed, then either resumes the same external
     * entry or replaces the whole stack with one route.
     */
    fun external(entry: String, route: MemberContentRoute, lang: String, owner: Int) {
        sync(lang, owner, false)
        val next = "$owner:$lang:$entry"
        if (externalEntry == next && current != null) {
            val route = current
            // Reload only when nothing is cached yet or product media is still incomplete.
            if (route != null &&
                (!(products.containsKey(route.key) || companies.containsKey(route.key) ||
                    catalogues.containsKey(route.key) || trades.containsKey(route.key)) ||
                    products[route.key]?.mediaComplete == false)) loadRoute()
            // Re-entering the same entry keeps the existing stack and cached details.
            return
        }
        // Cancels the running detail job before the stack is cleared.
        cancelDetail()
        routes = emptyList(); pruneDetails(); externalEntry = next
        push(
            when {
                // Trade kinds pass through unchanged; a URL ending in a path like "/company/42/"
                // opens a company, but "/company/0/" does not match because the first digit must
                // be 1 to 9.
                route.kind in listOf("buying", "supply") -> route.kind
                """/company/[1-9][0-9]*/$""".toRegex().containsMatchIn(route.url) -> "company"
                else -> "product"
            },
            route.url,
            route.title
        )
    }
    /**
     * Leaves routes and cached details in place, so a later `external` call with the same entry
     * can resume them.
     */
    fun suspendExternal() { cancelFeed(); cancelDetail() }
    private fun cancelFeed() {
        // Bumping `generation` makes an in-flight feed result stale even if the cancellation is
        // not seen in time.
        pages[scope] = page.copy(busy = false); job?.cancel(); warmJob?.cancel()
        stopPreloads(); generation++
    }
    private fun cancelDetail() {
        // The busy flag is cleared here because the cancelled job's `finally` block skips it once
        // `detailGeneration` has moved on.
        current?.let { busy[it.key] = false }
        detailGeneration++; detailJob?.cancel()
    }
    private fun pruneDetails() {
        // Removes trade, product, company, catalogue and visible-count entries whose key is no
        // longer on the stack.
        val live = routes.map { it.key }.toSet()
        trades.keys.filterNot(live::contains).forEach(trades::remove)
        products.keys.filterNot(live::contains).forEach(products::remove)
        companies.keys.filterNot(live::contains).forEach(companies::remove)
        catalogues.keys.filterNot(live::contains).forEach(catalogues::remove)
        visibleCounts.keys.filterNot(live::contains).forEach(visibleCounts::remove)
    }
    /**
     * A language or account change discards every route, the repository state and the details,
     * while `pages` is cleared only once it holds more than 24 scopes.
     */
    fun sync(lang: String, owner: Int, isActive: Boolean) {
        if (language != lang || account != owner) {
            cancelFeed(); cancelDetail(); language = lang; account = owner; routes = emptyList()
            repo.clear(); pruneDetails(); if (pages.size > 24) pages.clear()
        }
        // `changed` is true only when the model goes from inactive to active.
        val changed = !active && isActive
        active = isActive
        // Going inactive cancels the feed and forgets a pending first tap. Otherwise `load` runs,
        // and it still skips a page that already has items.
        if (!active) { cancelFeed(); lastTap = 0L }
        else if (!changed && page.items.isNotEmpty()) return
        else load()
    }
    fun selectTab(value: Int) {
        // Only tabs 0 to 5 are accepted; any other value throws `IllegalArgumentException`.
        require(value in 0..5)
        if (value == tab) return
        cancelFeed(); tab = value; load()
    }
    fun input(value: String) {
        // Input is capped at 100 characters. Clearing it also clears the active query, while
        // non-empty text only applies on `search`.
        inputs[scope] = value.take(100)
        if (value.isEmpty()) queries[scope] = ""
    }
    fun search() { queries[scope] = inputs[scope].orEmpty().trim() }
    fun clearSearch() { inputs[scope] = ""; queries[scope] = "" }
    /**
     * Taps at 1000 ms and 1300 ms reset the scope, but a second tap at 1400 ms is 400 ms after the
     * first and becomes a new first tap instead.
     */
    fun doubleTap() {
        val now = SystemClock.elapsedRealtime()
        if (lastTap > 0 && now - lastTap <= 350) {
            lastTap = 0; clearSearch(); resetScope = scope; resetToken += 1
            // Tabs 0 and 5 refresh with shuffled results.
            load(refresh = true, random = tab in listOf(0, 5))
        } else lastTap = now
    }
    fun load(refresh: Boolean = false, append: Boolean = false, random: Boolean = false) {
        // Nothing loads while inactive, while busy (unless refreshing), when appending with no
        // more pages, or on a plain load when items already exist.
        if (!active || page.busy && !refresh || append && !page.more ||
            !refresh && !append && page.items.isNotEmpty()) return
        // The generation, scope and previous state are captured first, so the result goes to the
        // scope it was requested for.
        job?.cancel(); val mine = ++generation; val owner = scope; val previous = page
        val request = SourcingRequest(tab, language, country)
        // `retryRefresh` records whether `retry` should refresh or append.
        pages[owner] = previous.copy(busy = true, error = "", retryRefresh = !append)
        job = viewModelScope.launch {
            try {
                // The cursor is sent only when appending.
                val next = repo.feed(request, if (append) previous.cursor else "", refresh)
                // A newer request or a scope change makes this result stale.
                if (mine != generation || owner != scope) return@launch
                // An append that returns the same cursor while still claiming more pages throws
                // here and ends in the "load" error state.
                require(!append || next.cursor != previous.cursor || !next.hasMore) { "Pagination stalled" }
                // The keys of the already loaded items are passed along with the new page when
                // shuffling.
                val incoming = if (random) {
                    BusinessContracts.shuffled(
                        next.items,
                        previous.items.map { it.key }
                    )
                } else next.items
                // `distinctBy` keeps the first occurrence, so an item repeated on a later page
                // keeps its earlier position.
                val items = (if (append) previous.items + incoming else incoming).distinctBy { it.key }
                // Replaces the state with the new items, cursor and more flag; every other field
                // takes the `SourcingState` defaults.
                pages[owner] = SourcingState(items, next.cursor, next.hasMore)
            } catch (error: CancellationException) {
                // On the JVM the coroutine `CancellationException` is this class, so cancellation
                // is rethrown rather than shown as an error.
                throw error
            } catch (_: Exception) {
                // Only the newest generation records the failure, and the previous items are kept.
                if (mine == generation) pages[owner] =
                    previous.copy(busy = false, error = "load", retryRefresh = !append)
            }
        }
    }
    fun retry() { load(refresh = page.retryRefresh, append = !page.retryRefresh) }
    /**
     * `countryBusy` blocks overlapping fetches and is cleared in `finally` whatever the outcome.
     */
    fun countries() {
        if (countryBusy) return
        countryBusy = true; countryError = false
        viewModelScope.launch {
            try { countries = repo.countries() }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { countryError = true }
            finally { countryBusy = false }
        }
    }
    fun country(code: String) {
        // The code must be empty or one of the loaded countries, otherwise `require` throws before
        // anything changes.
        require(code.isEmpty() || code in countries); cancelFeed()
        if (tab == 3) {
            buyingCountry = code; prefs.edit().putString("buyingCountry", code).apply()
        } else {
            supplierCountry = code; prefs.edit().putString("supplierCountry", code).apply()
        }
        // Clears search in the new scope, since `scope` now includes the new country, and then
        // loads.
        clearSearch(); load()
    }
    /**
     * For a trade item, the key must match the identity parsed from its URL; for example, key
     * "rfq:15" needs kind "rfq" and id 15, and it opens a "buying" route.
     */
    fun open(item: FeedItem) {
        if (item.key.startsWith("rfq:") || item.key.startsWith("supply:")) {
            val trade = TradeContracts.identity(item.url)
            require(item.key == "${trade.kind}:${trade.id}")
            push(if (trade.kind == "rfq") "buying" else "supply", item.url, item.title)
            return
        }
        // An item counts as a company by its key prefix or by a company URL pattern.
        val company = item.key.startsWith("company:") || item.key.startsWith("seller:") ||
            """/company/[1-9][0-9]*/$""".toRegex().containsMatchIn(item.url)
        push(if (company) "company" else "product", item.url, item.title)
    }
    fun push(kind: String, url: String, title: String = "") {
        // Trade routes must match their URL identity, and every other kind goes through
        // `BusinessUrls.safe`.
        require(kind in listOf("company", "product", "catalogue", "buying", "supply"))
        if (kind in listOf("buying", "supply")) {
            require(TradeContracts.identity(url).kind == if (kind == "buying") "rfq" else "supply")
        } else BusinessUrls.safe(url)
        // Keeps only the preloader entry for the URL being opened.
        stopPreloads(url)
        cancelDetail()
        val route = BusinessRoute("${++routeSerial}:$url", kind, url, title)
        // Once there are more than 20 routes the oldest are dropped, and `pruneDetails` removes
        // their data.
        routes = (routes + route).takeLast(20)
        visibleCounts[route.key] = 20; pruneDetails(); loadRoute()
    }
    /**
     * On an empty stack, `dropLast` leaves it empty.
     */
    fun back() { stopPreloads(); cancelDetail(); routes = routes.dropLast(1); pruneDetails() }
    /**
     * The "products" section opens the company's catalogue. Any other section pushes a company
     * route for the given URL, or for the section URL built from the company home.
     */
    fun companySection(section: String, url: String? = null) {
        val route = current ?: return
        val home = BusinessUrls.companyHome(route.url)
        val target = url ?: CompanyUrls.section(home, section)
        if (section == "products") push("catalogue", BusinessUrls.catalogue(home).toString())
        else push("company", target)
    }
    /**
     * Replaces the top route in place with the same key, so its detail entries are overwritten by
     * a forced reload rather than pruned.
     */
    fun catalogueFilter(query: String, category: String = "0", subcategory: String = "0") {
        val route = current ?: return
        val url = BusinessUrls.catalogue(route.url, query, category, subcategory).toString()
        cancelDetail()
        routes = routes.dropLast(1) + route.copy(url = url)
        visibleCounts[route.key] = 20; loadRoute(force = true)
    }
    /**
     * Reveals loaded items 20 at a time before fetching. For example, 45 items with 40 visible
     * become 60 visible, and the next call fetches the following page if one exists.
     */
    fun moreProducts() {
        val route = current ?: return; val page = catalogues[route.key] ?: return
        if (productVisible < page.items.size) visibleCounts[route.key] = productVisible + 20
        else if (page.next.isNotEmpty() && busy[route.key] != true) loadRoute(append = true)
    }
    /**
     * A null `next` means the page has no further articles.
     */
    fun moreArticles() {
        val route = current ?: return; val page = companies[route.key] ?: return
        val next = page.next ?: return
        if (next.isNotEmpty() && busy[route.key] != true) loadRoute(append = true)
    }
    fun retryRoute() { val route = current; loadRoute(force = true, append = route != null && retryAppend[route.key] == true) }
    /**
     * `cancelDetail` bumps `detailGeneration` before it is captured, so `mine` identifies this job
     * alone.
     */
    fun loadRoute(force: Boolean = false, append: Boolean = false) {
        val route = current ?: return
        cancelDetail(); val mine = detailGeneration; busy[route.key] = true
        errors.remove(route.key); mediaErrors.remove(route.key); retryAppend[route.key] = append
        detailJob = viewModelScope.launch {
            try {
                when (route.kind) {
                    "buying", "supply" -> {
                        val next = tradeClient.detail(route.url)
                        if (mine == detailGeneration) trades[route.key] = next
                    }
                    "product" -> {
                        val next = repo.product(route.url, force)
                        if (mine == detailGeneration) {
                            // The product is shown and its busy flag cleared before media loads,
                            // so the UI does not wait for the media.
                            products[route.key] = next
                            busy[route.key] = false
                            // Media failures are reported separately and keep the loaded product.
                            try {
                                val media = repo.productMedia(next, force)
                                if (mine == detailGeneration) {
                                    products[route.key] = media
                                    mediaErrors.remove(route.key)
                                }
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                if (mine == detailGeneration) mediaErrors[route.key] = true
                            }
                        }
                    }
                    "company" -> {
                        val existing = companies[route.key]
                        // An append continues from the stored `next` URL, or uses an empty URL
                        // when there is none.
                        val url = if (append) existing?.next ?: "" else route.url
                        val home = BusinessUrls.companyHome(route.url)
                        val next = repo.company(url, home, force)
                        if (mine == detailGeneration) {
                            val page = if (append && existing != null)
                                // Appended articles are merged after the existing ones, with
                                // duplicates dropped by key.
                                next.copy(articles = (existing.articles + next.articles).distinctBy { it.key })
                            else next
                            companies[route.key] = page
                        }
                    }
                    "catalogue" -> {
                        val existing = catalogues[route.key]
                        val url = if (append) existing?.next ?: "" else route.url
                        val next = repo.catalogue(url, route.url, force)
                        if (mine == detailGeneration) {
                            val page = if (append && existing != null)
                                next.copy(items = (existing.items + next.items).distinctBy { it.key })
                            else next
                            catalogues[route.key] = page
                            // After an append the visible count grows by 20, so the newly fetched
                            // products appear.
                            if (append) visibleCounts[route.key] = productVisible + 20
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (mine == detailGeneration) {
                    val failure = error as? HubHttpException
                    // A status of 401, 403, 404 or 410 removes any cached trade. The error is
                    // stored as the status text, or as "load" when there is no HTTP status.
                    if (failure?.status in setOf(401, 403, 404, 410)) trades.remove(route.key)
                    errors[route.key] = failure?.status?.toString() ?: "load"
                }
            } finally {
                // Cancelled or stale jobs leave the busy flag to whoever bumped the generation.
                if (mine == detailGeneration) busy[route.key] = false
            }
        }
    }
    fun warm(
        items: List<FeedItem>,
        followingPage: Boolean = false,
        detailContext: String = ""
    ) {
        // Feed warming runs only while active with no route open, and detail warming only when
        // `detailContext` equals the top route key; otherwise all preloads stop.
        if (detailContext.isEmpty() && (!active || current != null) ||
            detailContext.isNotEmpty() && current?.key != detailContext) {
            stopPreloads()
            return
        }
        val application = getApplication<Application>()
        // Keeps non-blank images whose display URL can be built and is publicly cacheable, with at
        // most 32 distinct URLs.
        val urls = items.mapNotNull { it.image.takeIf(String::isNotBlank) }
            .mapNotNull { runCatching { BusinessUrls.displayImage(it) }.getOrNull() }
            .filter(::publicImageCacheUrl)
            .distinct().take(32).toSet()
        // Disposes image requests that are no longer wanted, then enqueues new ones at 640 pixels.
        imagePreloads.keys.filterNot(urls::contains).forEach {
            imagePreloads.remove(it)?.dispose()
        }
        urls.filterNot(imagePreloads::containsKey).forEach { url ->
            imagePreloads[url] = Coil.imageLoader(application).enqueue(
                ImageRequest.Builder(application).data(url).size(640).build()
            )
        }
        // Detail prefetching is limited to the first 32 distinct item URLs.
        val pending = items.distinctBy { it.url }.take(32)
            .associateBy { it.url }
        val mine = scope
        val cursor = page.cursor
        // A key for the next feed page, added only when `followingPage` is set, more pages exist
        // and the cursor is non-empty.
        val nextKey = "next-products:$cursor"
        val request = SourcingRequest(tab, language, country)
        val keys = pending.keys.toList() +
            if (followingPage && page.more && cursor.isNotEmpty()) listOf(nextKey) else emptyList()
        // Preloader work is grouped by scope plus detail context, and the callback runs once for
        // each key.
        preloader.update("$scope:$detailContext", keys) { url ->
            if (url == nextKey) {
                repo.feed(request, cursor)
                return@update
            }
            val item = pending.getValue(url)
            when {
                // Companies are recognised by key prefix and products by URL, and any other URL is
                // skipped.
                item.key.startsWith("company:") || item.key.startsWith("seller:") ->
                    repo.company(url)
                url.contains("/products/") -> {
                    val product = repo.product(url)
                    // Feed covers are enriched only during feed warming while the scope is
                    // unchanged, and the page is written only if an item actually changed.
                    if (detailContext.isEmpty() && scope == mine) {
                        pages[mine]?.let { page ->
                            val enriched = page.items.map {
                                BusinessContracts.withProductCover(it, product)
                            }
                            if (enriched != page.items) pages[mine] = page.copy(items = enriched)
                        }
                    }
                    repo.productMedia(product)
                }
            }
        }
    }
    override fun onCleared() {
        // Cancels all jobs and preloads and closes the repository when the ViewModel is cleared.
        job?.cancel(); detailJob?.cancel(); warmJob?.cancel()
        stopPreloads(); repo.close()
    }
}
