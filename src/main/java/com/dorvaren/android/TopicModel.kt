/*
 * Drives a paged topic feed as Compose state. open picks a tag and channel and starts a fresh
 * load, load fetches pages in a coroutine and appends them, and close cancels the job and clears
 * everything. A generation counter, bumped by close and by each load, lets a finished request
 * update page, failed or busy only if nothing newer started since.
 */
package com.dorvaren.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.Contracts
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.FeedPage
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.MemberContentRoute
import com.dorvaren.android.data.MemberContentRoutes
import com.dorvaren.android.data.OkHttpEngine
import com.dorvaren.android.data.TopicContracts
import com.dorvaren.android.data.TopicTag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Request

class TopicModel : ViewModel() {
    private val engine = OkHttpEngine(); private var generation = 0; private var scope = ""; private var job: Job? = null
    var tag by mutableStateOf<TopicTag?>(null); private set
    var channel by mutableStateOf("industry"); private set
    var language by mutableStateOf("zh"); private set
    var page by mutableStateOf(FeedPage(emptyList(), "", false)); private set
    var content by mutableStateOf<MemberContentRoute?>(null); private set
    var busy by mutableStateOf(false); private set
    var failed by mutableStateOf(false); private set
    /**
     * Records whether the last load was a reset, so retry repeats the same kind of request.
     */
    private var failedRefresh = true

    fun sync(lang: String, owner: Int, session: Int) {
        // A repeated call with the same key keeps the current state, while any change closes the
        // topic.
        val next = "$lang:$owner:$session"; if (scope == next) return
        close(); scope = next; language = lang
    }
    fun open(tag: TopicTag, item: FeedItem) {
        require(tag.key in TopicContracts.keys); close()
        this.tag = tag; channel = TopicContracts.channel(item); load(reset = true)
    }
    fun close() {
        job?.cancel(); generation += 1; tag = null; content = null
        page = FeedPage(emptyList(), "", false); busy = false; failed = false
    }
    /**
     * The first back closes the open content and a second one closes the topic.
     */
    fun back() { if (content != null) content = null else close() }
    fun retry() = load(reset = failedRefresh)
    fun read(item: FeedItem) {
        // If resolve throws, failed is set and content stays null.
        content = runCatching { MemberContentRoutes.resolve(item.url, item.title) }.getOrElse { failed = true; null }
    }

    fun load(reset: Boolean = false) {
        // Returns early while a load is running, or when a non-reset call has no further page to
        // fetch.
        val target = tag ?: return; if (busy || !(reset || page.hasMore)) return
        val run = ++generation; val current = page; busy = true; failed = false; failedRefresh = reset
        job = viewModelScope.launch {
            try {
                var cursor = if (reset) "" else current.cursor
                var merged = if (reset) emptyList() else current.items
                var scanned = FeedPage(emptyList(), cursor, true)
                // Skip over empty pages, with at most eight requests per load.
                for (step in 0 until 8) {
                    val request = Request.Builder()
                        .url(TopicContracts.url(target.key, channel, language, cursor))
                        .header("Accept", "application/json").build()
                    val reply = engine.exchange(request)
                    if (reply.status != 200) throw HubHttpException(reply.status)
                    scanned = Contracts.feed(reply.body, language)
                    // A page that claims more with an unchanged cursor would repeat forever, so
                    // the load fails instead.
                    if (scanned.hasMore) require(scanned.cursor != cursor) { "Topic cursor did not advance" }
                    // Items with a repeated key keep their first copy, and the list is capped: 990
                    // merged plus 20 new gives 1000, which ends paging.
                    merged = (merged + scanned.items).distinctBy { it.key }.take(1000)
                    cursor = scanned.cursor
                    if (scanned.items.isNotEmpty() || !scanned.hasMore || merged.size >= 1000) break
                }
                // hasMore is forced to false at 1000 items, so later loads stop at the cap.
                if (run == generation) page = FeedPage(merged, scanned.cursor, scanned.hasMore && merged.size < 1000)
            } catch (cause: CancellationException) {
                // Rethrown so that a cancelled job is not recorded as a failure.
                throw cause
            } catch (error: Exception) {
                if (run == generation) failed = true
            } finally { if (run == generation) busy = false }
        }
    }
}
