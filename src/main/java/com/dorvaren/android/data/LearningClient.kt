/*
 * Fetches list pages and detail pages over HTTP on the IO dispatcher, returning a fresh cached
 * copy unless force is set. Each network fetch goes through get, then the body is parsed and
 * written to the optional cache only when cacheable allows it. A network IOException falls back to
 * whatever cached entry was read, even a stale one, while HTTP errors are rethrown. Detail fetches
 * run through detailFlights, keyed by the reading URL.
 */
package com.dorvaren.android.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

class LearningClient(
    private val engine: HttpEngine = OkHttpEngine(),
    private val cache: PublicLearningCache? = null,
) {
    private val detailFlights = SingleFlight<LearningDetail>()

    suspend fun page(
        url: String,
        force: Boolean = false,
    ): LearningPage = withContext(Dispatchers.IO) {
        // A URL that fails isList throws IllegalArgumentException before any cache or network
        // access; detail has no such check.
        require(LearningContracts.isList(url))
        // Read once, before the freshness test, so the same entry serves the IOException fallback
        // below.
        val cached = cache?.read(url)
        if (!force && cached?.fresh == true) {
            return@withContext LearningCodec.page(cached.value, url)
        }
        try {
            val reply = get(LearningContracts.allowed(url))
            val page = LearningContracts.page(reply.body, url)
            // The entry is stored under the caller's url, not the allowed URL that was fetched.
            if (cacheable(reply)) cache?.write(url, LearningCodec.page(page))
            page
        } catch (error: HubHttpException) {
            // Entries that are no longer accessible are dropped from the cache.
            if (error.status in setOf(401, 403, 404, 410)) cache?.remove(url)
            throw error
        } catch (error: IOException) {
            if (cached != null) LearningCodec.page(cached.value, url) else throw error
        }
    }

    suspend fun detail(
        url: String,
        force: Boolean = false,
    ): LearningDetail = withContext(Dispatchers.IO) {
        val api = LearningContracts.reading(url)
        val cached = cache?.read(url)
        if (!force && cached?.fresh == true) {
            return@withContext LearningCodec.detail(cached.value, url)
        }
        // Forced refreshes use their own key so they never join a regular in-flight request.
        detailFlights.read((if (force) "fresh:" else "") + api) {
            try {
                val reply = get(api)
                val parsed = LearningContracts.detail(reply.body, url)
                if (cacheable(reply)) cache?.write(url, LearningCodec.detail(parsed))
                parsed
            } catch (error: HubHttpException) {
                // Entries that are no longer accessible are dropped from the cache.
                if (error.status in setOf(401, 403, 404, 410)) cache?.remove(url)
                throw error
            } catch (error: IOException) {
                if (cached != null) LearningCodec.detail(cached.value, url) else throw error
            }
        }
    }

    /**
     * Only detailFlights is closed here; the engine and cache are left as they are.
     */
    fun close() {
        detailFlights.close()
    }

    private suspend fun get(url: String): HttpReply {
        val reply = engine.exchange(
            Request.Builder()
                .url(url)
                .header("Accept", "text/html")
                .header("User-Agent", "DorvarenAndroid/0.4.2")
                .header("Cache-Control", "no-store")
                .build(),
        )
        // Any other status, even 204 or 304, becomes HubHttpException, which is what lets callers
        // drop cache entries by status.
        if (reply.status != 200) throw HubHttpException(reply.status)
        return reply
    }

    /**
     * A header of "private, max-age=60" matches, so the reply is not cached; a missing header
     * becomes empty and is cacheable.
     */
    private fun cacheable(reply: HttpReply): Boolean =
        !Regex("(?:private|no-store)", RegexOption.IGNORE_CASE).containsMatchIn(
            reply.headers["Cache-Control"].orEmpty(),
        )
}
