/*
 * Holds the state of a learning screen: a paged feed of items filtered by language, channel and
 * search query, plus one opened item's detail with a back stack of up to 20 earlier items. Feed
 * pages and details are fetched in viewModelScope coroutines through LearningClient, and a
 * generation counter lets only the latest request write results. Detail results are kept in a
 * small in-memory cache, and WindowPreloader warms details for the visible items. The screen
 * drives it by calling sync when language or visibility changes.
 */
package com.dorvaren.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.LearningClient
import com.dorvaren.android.data.LearningCodec
import com.dorvaren.android.data.LearningContracts
import com.dorvaren.android.data.LearningDetail
import com.dorvaren.android.data.LearningItem
import com.dorvaren.android.data.LearningPage
import com.dorvaren.android.data.WindowPreloader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LearningModel(application: Application) : AndroidViewModel(application) {
    private val client = LearningClient(cache = (application as DorvarenApplication).publicCaches.learning)
    var language by mutableStateOf("zh"); private set
    var kind by mutableStateOf("recommended"); private set; var query by mutableStateOf(""); private set
    var page by mutableStateOf(LearningPage(emptyList(), emptyList(), "")); private set
    var detail by mutableStateOf<LearningDetail?>(null); private set
    var selected by mutableStateOf<LearningItem?>(null); private set; var busy by mutableStateOf(false); private set; var failed by mutableStateOf(false); private set
    private var detailHistory by mutableStateOf<List<LearningItem>>(emptyList())
    private val detailCache = linkedMapOf<String, LearningDetail>()
    /**
     * Every cancel() increments generation; each coroutine captures it at launch and writes state
     * only while it still matches, so late results from superseded requests are dropped.
     */
    private var job: Job? = null; private var warmJob: Job? = null; private var generation = 0; private var started = false; private var warmKey = ""
    private val preloader = WindowPreloader(viewModelScope)
    val hasDetailHistory: Boolean get() = detailHistory.isNotEmpty()
    /**
     * A language change resets the feed, selection and history. When inactive, only cancellation
     * happens. A selected item without detail is re-read; otherwise the first page loads once, or
     * again if the list is empty.
     */
    fun sync(lang: String, active: Boolean) {
        if (lang != language) { cancel(); language = lang; kind = "recommended"; query = ""; page = LearningPage(emptyList(), emptyList(), ""); selected = null; detail = null; detailHistory = emptyList(); started = false }
        if (!active) { cancel(); return }
        if (selected != null && detail == null) { read(); return }
        if (!started || (selected == null && page.items.isEmpty())) { started = true; load() }
    }
    /**
     * keepWarm is passed to preloader.retain so the item being opened is not cleared with the
     * others; busy is reset because the cancelled job may no longer do it.
     */
    private fun cancel(keepWarm: String? = null) { job?.cancel(); warmJob?.cancel(); if (keepWarm == null) preloader.clear() else preloader.retain(keepWarm); warmKey = ""; generation++; busy = false }
    /**
     * The key combines language, channel and query so the preloader can tell feeds apart; URLs are
     * deduplicated. Nothing is warmed while a detail is open.
     */
    fun warm(items: List<LearningItem>) {
        if (selected != null) { preloader.clear(); return }
        val key = "$language:$kind:$query"
        preloader.update(key, items.map { it.url }.distinct()) { client.detail(it) }
    }
    /**
     * Queries are cut to 100 characters; only clearing a non-empty query triggers a reload here.
     */
    fun search(value: String) { val old = query; query = value.take(100); if (query.isEmpty() && old.isNotEmpty()) load() }
    fun channel(value: String) { if (kind == value) return; kind = value; load() }
    /**
     * more = true appends page.next and is ignored while busy or when there is no next link.
     */
    fun load(more: Boolean = false) {
        if (more && (busy || page.next.isEmpty())) return
        cancel(); val action = generation; val target = if (more) page.next else LearningContracts.feed(language, kind, query)
        if (!more) page = LearningPage(emptyList(), page.categories, ""); busy = true; failed = false
        job = viewModelScope.launch {
            try { val next = client.page(target); if (action != generation) return@launch
                // Appended items are deduplicated by url and capped at 1000: 990 kept plus 20 new
                // distinct gives 1000 and an empty next, which stops paging.
                page = if (more) { val merged = (page.items + next.items).distinctBy { it.url }.take(1000); LearningPage(merged, next.categories.ifEmpty { page.categories }, if (merged.size >= 1000) "" else next.next) } else next
                if (action == generation) busy = false }
            catch (e: CancellationException) { if (action == generation) busy = false; throw e } catch (_: Exception) { if (action == generation) { failed = true; busy = false } }
        }
    }
    /**
     * The previous item goes onto the history only if it differs; any cached detail shows at once
     * while read() refreshes it.
     */
    fun open(item: LearningItem) {
        cancel(item.url); selected?.let { previous -> if (previous.url != item.url) detailHistory = (detailHistory + previous).takeLast(20) }
        selected = item; detail = detailCache[item.url]; read()
    }
    /**
     * History is cleared first, so back() from here returns to the list.
     */
    fun openExternal(item: LearningItem) { cancel(); selected = null; detailHistory = emptyList(); open(item) }
    /**
     * The result is stored only if this item is still selected. The cache evicts its
     * oldest-inserted key above 20 entries. A failure clears the detail and its cache entry.
     */
    fun read() {
        val item = selected ?: return; cancel(item.url); val action = generation; busy = true; failed = false
        // The cached copy is round-tripped through the codec rather than sharing the displayed instance.
        job = viewModelScope.launch { try { val next = client.detail(item.url); if (action == generation && selected == item) { detail = next; detailCache[item.url] = LearningCodec.detail(LearningCodec.detail(next), item.url); while (detailCache.size > 20) detailCache.remove(detailCache.keys.first()) }; if (action == generation) busy = false }
            catch (e: CancellationException) { if (action == generation) busy = false; throw e } catch (_: Exception) { if (action == generation) { failed = true; detail = null; detailCache.remove(item.url) }; if (action == generation) busy = false } }
    }
    /**
     * Pops the last history item, shows its cached detail and re-reads it; with empty history it
     * returns to the list.
     */
    fun back() {
        cancel(); failed = false; if (detailHistory.isNotEmpty()) { val previous = detailHistory.last(); detailHistory = detailHistory.dropLast(1); selected = previous; detail = detailCache[previous.url]; read() }
        else { selected = null; detail = null }
    }
    /**
     * Clearing started when nothing loaded makes the next sync load again.
     */
    fun suspend() { cancel(); if (page.items.isEmpty()) started = false }
    /**
     * Jobs are cancelled before the client is closed.
     */
    override fun onCleared() { cancel(); client.close(); super.onCleared() }
}
