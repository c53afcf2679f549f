/*
 * Reads and changes the social state of a learning item through an injected HTTP exchange
 * function. After each await it checks that the coroutine is still active and that owned() still
 * holds. read fetches once and parses the reply. action first fetches to confirm the user is
 * signed in and to get a csrf token, then posts the action fields with that token and checks that
 * the returned state reflects the action.
 */
package com.dorvaren.android.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class LearningSocialClient(
    private val exchange: suspend (String, Map<String, String>?) -> HttpReply,
    private val owned: () -> Boolean
) {
    /**
     * Runs before and after every exchange, so a reply that arrives after cancellation or after
     * owned() turns false is never parsed or returned.
     */
    private suspend fun guard() {
        coroutineContext.ensureActive()
        if (!owned()) throw IllegalStateException("Learning account changed")
    }

    suspend fun read(url: String, cursor: String = ""): LearningSocial {
        guard()
        val reply = exchange(LearningSocialContract.path(url, cursor), null)
        guard()
        return LearningSocialContract.parse(reply, url).state
    }

    suspend fun action(url: String, action: String, body: String = "", request: String = ""): LearningSocial {
        // Fields and path are built before any network call, so bad action or comment input fails
        // without sending a request.
        val fields = LearningSocialContract.fields(action, body, request)
        val target = LearningSocialContract.path(url)
        guard()
        val first = exchange(target, null)
        guard()
        val token = LearningSocialContract.parse(first, url)
        // Thrown outside the try, so a signed-out token fetch surfaces as 401 rather than being
        // wrapped.
        if (!token.state.signedIn) throw HubHttpException(401)
        try {
            val reply = exchange(target, fields + ("csrf" to token.csrf))
            guard()
            // Only a 200 or a client-error reply is evaluated; any other status
            // or a state that does not reflect the action leaves it unconfirmed.
            if (reply.status != 200 && reply.status !in 400..499) {
                throw ManagementUnconfirmed()
            }
            val state = LearningSocialContract.parse(reply, url).state
            // For example, "like" counts only if the reply has signedIn, submitted and liked all
            // true; fields() has already rejected other action names.
            val observed = state.signedIn && state.submitted && when (action) {
                "favorite" -> state.saved
                "unfavorite" -> !state.saved
                "like" -> state.liked
                "unlike" -> !state.liked
                "comment" -> state.publication == "pending" && state.commentId > 0
                else -> false
            }
            // A failed require throws IllegalArgumentException, which the last catch turns into
            // ManagementUnconfirmed.
            require(observed)
            return state
        } catch (error: CancellationException) {
            throw error
        } catch (error: HubHttpException) {
            throw error
        } catch (error: Exception) {
            throw ManagementUnconfirmed()
        }
    }
}
