package com.dorvaren.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

// This file is one excerpt of the HubClient class. It holds the community save and favorite
// calls, the article lookup, the close routine and the cached feed value type.
// Members used here and declared elsewhere in the class:
//   suspend fun request(url: String, params: Map<String, Any?>?, body: RequestBody?, timeout: Long, method: String?): HttpReply
//   private suspend fun memberEnvelope(query: MemberQuery): MemberEnvelope
class HubClient {
    private val authLock = Mutex()
    internal val articleFlights = SingleFlight<Article>()

    @Volatile
    private lateinit var account: Account

    private suspend fun communitySavedEnvelope(url: String, language: String): Boolean {
        val canonical = ContentActions.canonical(url)
        val target = "https://service.example/native/member/".toHttpUrl().newBuilder()
            .addQueryParameter("op", "saved")
            .addQueryParameter("url", canonical)
            .addQueryParameter("lang", language)
            .build()
        // Only the path and query are passed on; the builder's host is dropped.
        val reply = request(target.encodedPath + "?" + target.encodedQuery)
        if (reply.status != 200) {
            throw HubHttpException(reply.status)
        }
        MemberContracts.envelope(reply.body)
        val data = JSONObject(reply.body)
        // This rejects a "saved" value that is not a JSON boolean, such as the string "true",
        // which getBoolean would accept.
        require(data.get("saved") is Boolean)
        return data.getBoolean("saved")
    }

    suspend fun communitySaved(url: String, language: String, owner: Int): Boolean {
        authLock.withLock {
            // The owner must be positive and match the signed-in account.
            check(account.signedIn && account.id == owner && owner > 0)
            return communitySavedEnvelope(url, language)
        }
    }

    suspend fun communityFavorite(url: String, desired: Boolean, language: String, owner: Int): Boolean {
        // The lock is not reentrant, so this calls communitySavedEnvelope rather than
        // communitySaved, which would wait forever on the lock already held here.
        authLock.withLock {
            check(account.signedIn && account.id == owner && owner > 0)
            val canonical = ContentActions.canonical(url)
            // If the server already holds the desired state, no CSRF token is fetched and no write
            // is sent.
            val current = communitySavedEnvelope(canonical, language)
            if (current == desired) {
                return@withLock desired
            }
            val envelope = memberEnvelope(MemberQuery("summary", language))
            val reply = request(
                "/native/member/",
                mapOf(
                    "csrf" to envelope.csrf,
                    "action" to if (desired) "favorite" else "unfavorite",
                    "url" to canonical
                )
            )
            if (reply.status != 200) {
                throw HubHttpException(reply.status)
            }
            MemberContracts.envelope(reply.body)
            val data = JSONObject(reply.body)
            require(data.get("saved") == desired)
            // A success needs both the write reply and a fresh read to show the desired state;
            // otherwise this throws.
            val confirmed = communitySavedEnvelope(canonical, language)
            if (confirmed != desired) {
                error("Favorite state is unconfirmed")
            }
            return@withLock desired
        }
    }

    suspend fun article(url: String, force: Boolean = false): Article = withContext(Dispatchers.IO) {
        articleLoader(url, this@HubClient, force)
    }

    fun close() {
        articleFlights.close()
    }

    private data class CachedFeed(
        val time: Long,
        val page: FeedPage
    )
}
