package com.dorvaren.android.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel

/**
 * Shares one in-flight call per key between callers: a second read of the same key while the
 * first runs awaits the same result. A caller that is cancelled stops waiting without cancelling
 * the call for the others; [close] cancels every call.
 */
class SingleFlight<T> {
    /**
     * SupervisorJob keeps one failed call from cancelling the other keys' calls, and close() can
     * still cancel them all through this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = HashMap<String, Deferred<T>>()

    suspend fun read(key: String, block: suspend () -> T): T {
        val flight = synchronized(running) {
            running.getOrPut(key) {
                // Started lazily so the entry is put in the map before the block can run. If the
                // block finished first, its removal would run before the put and leave a finished
                // entry behind. The identity check removes the entry only while it is still this
                // call.
                scope.async(start = CoroutineStart.LAZY) { block() }.also { started ->
                    started.invokeOnCompletion { synchronized(running) { if (running[key] === started) running.remove(key) } }
                }
            }.also { it.start() }
        }
        // Awaiting does not tie the call to this caller's job, so a cancelled caller leaves the
        // call running for the others.
        return flight.await()
    }

    fun close() {
        scope.cancel()
        synchronized(running) { running.clear() }
    }
}
