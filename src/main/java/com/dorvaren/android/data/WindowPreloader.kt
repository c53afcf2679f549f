/*
 * Runs background reads for a window of targets, at most the parallel count at a time, and cancels
 * reads for targets that leave the window. Running jobs and a bounded record of completion times
 * are both keyed by target, and switching to a new owner key clears both first. Targets read
 * within the last five minutes are skipped.
 */
package com.dorvaren.android.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class WindowPreloader(
    private val scope: CoroutineScope,
    parallel: Int = 3,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val permits = Semaphore(parallel)
    private val jobs = LinkedHashMap<String, Job>()
    private val completed = LinkedHashMap<String, Long>()
    private var owner = ""

    fun update(key: String, targets: List<String>, read: suspend (String) -> Unit) {
        if (owner != key) {
            clear()
            owner = key
        }
        val retained = targets.distinct().take(ViewportPreload.maximumItems).toSet()
        // Cancels jobs for targets that left the window; the keys are copied first so the map can
        // change during the loop.
        jobs.keys.filterNot(retained::contains).toList().forEach { target -> jobs.remove(target)?.cancel() }
        retained.forEach { target ->
            if (target in jobs) return@forEach
            // Skip targets that were read within the last five minutes.
            completed[target]?.let { time ->
                val age = clock() - time
                if (age in 0..299_999) return@forEach
            }
            // Started lazily so the job is stored in jobs before its body runs, which lets the
            // finally check match it.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    permits.withPermit {
                        ensureActive()
                        read(target)
                    }
                    ensureActive()
                    completed[target] = clock()
                    // Evicts the oldest completion records until at most 128 remain.
                    while (completed.size > 128) completed.remove(completed.keys.first())
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // A failed read is dropped; the target may be retried on a later update.
                } finally {
                    // Removes the entry only if it still points at this job, so a newer job for
                    // the same target stays.
                    if (jobs[target] === coroutineContext[Job]) jobs.remove(target)
                }
            }
            jobs[target] = job
            job.start()
        }
    }

    fun retain(target: String) {
        jobs.keys.filterNot { it == target }.toList().forEach { jobs.remove(it)?.cancel() }
    }

    fun clear() {
        jobs.values.toList().forEach(Job::cancel)
        jobs.clear()
        completed.clear()
        owner = ""
    }
}
