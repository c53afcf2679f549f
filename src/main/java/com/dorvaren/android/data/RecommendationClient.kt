/*
 * Reads, saves and records clicks against one recommendation-preferences endpoint through the
 * injected exchange function. Each public call first runs fresh, which does a plain fetch and
 * takes the current preferences and csrf token from it, then posts a form that carries that token.
 * guard runs before and after network calls: it stops on coroutine cancellation and fails with
 * IllegalStateException once owned() turns false, so results are dropped after the owner changes.
 */
package com.dorvaren.android.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class RecommendationClient(
    private val exchange: suspend (String, Map<String, String>?) -> HttpReply,
    private val owned: () -> Boolean,
) {
    private suspend fun guard() {
        currentCoroutineContext().ensureActive()
        check(owned()) { "Recommendation owner changed" }
    }

    private suspend fun fresh(): RecommendationEnvelope {
        guard()
        val reply = exchange(RecommendationContract.path, null)
        guard()
        return RecommendationContract.parse(reply, csrfRequired = true)
    }

    suspend fun read(): RecommendationPrefs = fresh().prefs

    suspend fun save(edited: RecommendationPrefs, clear: Boolean = false): RecommendationPrefs {
        // Interests are checked against known topic keys before any network call.
        require(edited.interests.all { it in TopicContracts.keys })
        val envelope = fresh()
        // This is an optimistic version check: if the server's version no longer matches the
        // edited copy, nothing is posted.
        if (edited.version != envelope.prefs.version) throw ManagementConflict()
        val form = if (clear) {
            mapOf("action" to "clear")
        } else {
            // Interests are sorted so the indexes are stable; for example {b, a} becomes
            // interests[0]=a and interests[1]=b.
            mapOf("action" to "preferences", "enabled" to if (edited.enabled) "1" else "0") +
                edited.interests.sorted().mapIndexed { i, key -> "interests[$i]" to key }.toMap()
        }
        return try {
            val reply = exchange(RecommendationContract.path, form + ("csrf" to envelope.csrf))
            guard()
            // 4xx replies go on to parse, which throws HubHttpException for them, and that
            // exception is rethrown below; any other non-200 status, such as 500, counts as
            // unconfirmed.
            if (reply.status != 200 && reply.status !in 400..499) throw ManagementUnconfirmed()
            val prefs = RecommendationContract.parse(reply, false, envelope.prefs.labels).prefs
            // The reply must raise the version and show the requested state, and a clear must
            // empty the interests while leaving enabled as it was; a failed require is caught
            // below as ManagementUnconfirmed.
            require(prefs.version > envelope.prefs.version && if (clear) prefs.interests.isEmpty() && prefs.enabled == envelope.prefs.enabled else prefs.enabled == edited.enabled && prefs.interests == edited.interests)
            prefs
        } catch (e: CancellationException) {
            throw e
        } catch (e: HubHttpException) {
            throw e
        } catch (_: Exception) {
            throw ManagementUnconfirmed()
        }
    }

    suspend fun record(key: String, requestId: String): Boolean {
        // A key that cannot be parsed returns false with no network call.
        val (type, id) = RecommendationContract.identity(key) ?: return false
        require(requestId.matches(Regex("[a-zA-Z0-9_-]{8,80}")))
        val f = fresh()
        // When recommendations are disabled, no click event is sent.
        if (!f.prefs.enabled) return false
        val r = exchange(RecommendationContract.path, mapOf("csrf" to f.csrf, "action" to "event", "event" to "click", "type" to type, "id" to id.toString(), "key" to requestId))
        guard()
        // The result is the server's enabled flag after the event.
        return RecommendationContract.parse(r, false).prefs.enabled
    }
}
