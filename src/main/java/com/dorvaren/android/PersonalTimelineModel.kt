/*
 * Holds one member timeline for the UI and loads it page by page. sync switches to a new key, or
 * retries an empty page, and load fetches the first or next page. A generation counter ties each
 * response to its request. cancel bumps the counter, so late results, errors and busy resets from
 * older jobs are ignored.
 */
package com.dorvaren.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberQuery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PersonalTimelineModel : ViewModel() {
    var scope by mutableStateOf("")
        private set
    var page by mutableStateOf(MemberPage())
        internal set
    var busy by mutableStateOf(false)
        internal set
    var failed by mutableStateOf(false)
        internal set
    private var job: Job? = null
    internal var generation = 0
    internal var peer = 0L

    fun sync(key: String, id: Long, app: AppModel) {
        // With the same key, it only reloads when the page is empty and idle, for example after a
        // failed first load.
        if (key == scope) {
            if (page.items.isEmpty() && !busy) load(app)
            return
        }
        cancel()
        scope = key
        peer = id
        page = MemberPage()
        load(app)
    }

    fun load(app: AppModel, more: Boolean = false) {
        if (busy || (more && !page.hasMore)) return
        val requestGeneration = ++generation
        // The response is applied only if the current scope key still begins with the account id
        // and session version read at launch.
        val expectedScope = "${app.account.id}:${app.sessionVersion}"
        val current = page
        busy = true
        failed = false
        job = viewModelScope.launch {
            try {
                val next = app.readMember(
                    MemberQuery(
                        "timeline", app.language, peer = peer,
                        cursor = if (more) current.cursor else "",
                    ),
                )
                // A next page that claims more but repeats the old cursor throws here, which sets
                // failed instead of looping.
                require(!(more && next.hasMore && next.cursor == current.cursor))
                // Responses from an older request or another account session are dropped.
                if (requestGeneration == generation && scope.startsWith("$expectedScope:")) {
                    page = if (more) {
                        // Merging keeps the first item for each key and caps the list at 1000.
                        // With 980 old items and 30 new ones, the raw total is 1010, so hasMore
                        // becomes false.
                        val items = (current.items + next.items)
                            .distinctBy { it.key }.take(1000)
                        next.copy(
                            items = items,
                            hasMore = next.hasMore && current.items.size + next.items.size < 1000,
                        )
                    } else {
                        next
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failure.
                throw error
            } catch (e: Exception) {
                if (requestGeneration == generation) failed = true
            } finally {
                if (requestGeneration == generation) busy = false
            }
        }
    }

    fun cancel() {
        // Bumping the generation makes the running job's finally block skip its busy reset, so
        // busy is cleared here.
        generation++
        job?.cancel()
        busy = false
    }

    override fun onCleared() = cancel()
}
