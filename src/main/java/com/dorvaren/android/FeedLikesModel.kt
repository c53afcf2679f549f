/*
 * Caches like states and retry notices for feed items, keyed by item key and scoped to the account
 * id plus session version. Every public call first runs sync, which wipes all state and bumps
 * generation when that scope changes, so late coroutine results are dropped. load queues keys and
 * drains them through one worker coroutine in batches of 20. like sends a like only for an item
 * whose state is already loaded. times drives the 60-second refresh gate and the 200-entry
 * eviction.
 */
package com.dorvaren.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.FeedItem
import com.dorvaren.android.data.FeedLike
import com.dorvaren.android.data.FeedLikes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FeedLikesModel : ViewModel() {
    /**
     * Holds the scope string, such as "42:3". It starts empty and scope always contains a colon,
     * so the first sync always resets.
     */
    var identity by mutableStateOf("")
        private set

    // Bumped whenever the account or session changes so stale coroutines drop their results.
    private var generation = 0
    /**
     * Only the batch loader is tracked here; like coroutines are not cancelled by sync and rely on
     * the generation check instead.
     */
    private var worker: Job? = null
    val states = mutableStateMapOf<String, FeedLike>()
    val notices = mutableStateMapOf<String, String>()
    /**
     * Replaced with a new set on each change rather than mutated, so the Compose state sees every
     * update.
     */
    var busy by mutableStateOf(setOf<String>()); private set
    /**
     * An insertion-ordered queue, so a key queued twice waits only once.
     */
    private val pending = linkedSetOf<String>()
    private val times = mutableMapOf<String, Long>()

    fun sync(app: AppModel) {
        if (identity == scope(app)) return
        generation += 1
        worker?.cancel()
        worker = null
        identity = scope(app)
        states.clear()
        notices.clear()
        busy = emptySet()
        pending.clear()
        times.clear()
    }

    fun load(app: AppModel, items: List<FeedItem>, force: Boolean = false) {
        sync(app)
        val now = System.currentTimeMillis()
        // A key with no recorded time counts from 0 and always passes. A key settled 30 seconds
        // ago is skipped unless force is set.
        val keys = items.map(FeedItem::key).filter { key ->
            FeedLikes.supported(key) &&
                key !in busy &&
                (force || now - (times[key] ?: 0) > 60_000L)
        }
        pending += keys
        // While the worker runs, newly queued keys are picked up by its loop, which rechecks
        // pending on each pass.
        if (worker?.isActive == true) return
        if (pending.isEmpty()) return
        val currentGeneration = generation
        val owner = app.account.id
        worker = viewModelScope.launch {
            while (pending.isNotEmpty() && currentGeneration == generation) {
                // For example, 45 queued keys go out as batches of 20, 20 and 5.
                val batch = pending.take(20)
                pending.removeAll(batch.toSet())
                busy = busy + batch
                try {
                    val loaded = app.feedLikes(batch, owner)
                    // The scope is checked again because the app may have switched account before
                    // sync ran.
                    if (currentGeneration == generation && scope(app) == identity) {
                        loaded.forEach {
                            states[it.key] = it
                            notices.remove(it.key)
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so a cancel from sync ends the loop instead of being reported as a
                    // failure.
                    throw cancelled
                } catch (_: Exception) {
                    if (currentGeneration == generation) {
                        batch.forEach {
                            states.remove(it)
                            notices[it] = if (app.language == "zh") "点赞数量读取失败，点击重试" else "Like count unavailable. Tap to retry"
                        }
                    }
                } finally {
                    // Times are stamped on failure too, so a failed key also waits 60 seconds
                    // unless a load is forced.
                    if (currentGeneration == generation) {
                        busy = busy - batch.toSet()
                        val finished = System.currentTimeMillis()
                        batch.forEach { times[it] = finished }
                    }
                }
                // Keep the cache bounded by dropping the oldest entries.
                while (times.size > 200) {
                    // mutableMapOf keeps insertion order, and rewriting a key does not move it.
                    // The key evicted is therefore the one recorded first.
                    val evicted = times.keys.first()
                    states.remove(evicted)
                    times.remove(evicted)
                    notices.remove(evicted)
                }
            }
        }
    }

    fun like(app: AppModel, item: FeedItem) {
        sync(app)
        if (!FeedLikes.supported(item.key) || item.key in busy) return
        val current = states[item.key]
        if (current?.liked == true) return
        // With no state to show, a forced load runs instead of the like request.
        if (current == null) {
            load(app, listOf(item), force = true)
            return
        }
        val currentGeneration = generation
        val owner = app.account.id
        busy = busy + item.key
        notices.remove(item.key)
        viewModelScope.launch {
            try {
                val updated = app.feedLike(item, owner)
                if (currentGeneration == generation && scope(app) == identity) {
                    states[item.key] = updated
                    times[item.key] = System.currentTimeMillis()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (currentGeneration == generation) {
                    states.remove(item.key)
                    notices[item.key] = if (app.language == "zh") "点赞结果未确认，请先重新读取" else "Like outcome unconfirmed. Reload before retrying"
                    // Clearing the time lets the next load fetch this key at once.
                    times.remove(item.key)
                }
            } finally {
                if (currentGeneration == generation) busy = busy - item.key
            }
        }
    }

    /**
     * The colon separator keeps account "4" with session "21" apart from account "42" with session
     * "1".
     */
    private fun scope(app: AppModel): String = "${app.account.id}:${app.sessionVersion}"
}
