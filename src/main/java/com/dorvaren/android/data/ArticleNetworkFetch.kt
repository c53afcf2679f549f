/*
 * Fetches an article over HTTP, then keeps, drops or rewrites its disk cache entry by status,
 * Cache-Control, Vary and cookie headers, falling back to the stale copy on I/O failure.
 */
package com.dorvaren.android.data

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

internal suspend fun HubClient.articleNetworkFetch(
    safe: String,
    started: Long,
    cached: PublicArticleCache.Cached?
): Article = try {
        val url = PublicArticleRequest.url(safe)
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "DorvarenAndroid")
            .build()
        val reply = engine.exchange(request)
        // Bails out before touching the cache if cancelled during the exchange.
        currentCoroutineContext().ensureActive()
        // These statuses evict the entry before the throw, so later loads find no stale copy.
        if (reply.status in setOf(401, 403, 404, 410)) articleCache.remove(safe)
        if (reply.status != 200) throw HubHttpException(reply.status)
        val article = Contracts.article(reply.body)
        val cacheControl = reply.headers.values("Cache-Control").joinToString(",").lowercase()
        // A private response may still be cached when it is a cookie-free public article body.
        val publicBody = url.contains("/native/article-body/?") &&
            reply.headers["X-Dorvaren-Public-Body"] == "1" &&
            reply.headers.values("Set-Cookie").isEmpty()
        // && binds tighter: no-store always evicts, private evicts unless publicBody.
        if (cacheControl.contains("no-store") || cacheControl.contains("private") && !publicBody) {
            articleCache.remove(safe)
        } else {
            // Tokens come from every Vary header; Cookie anywhere evicts rather than writes.
            val varyTokens = reply.headers.values("Vary").joinToString(",").split(',')
            if (varyTokens.any { it.trim().equals("Cookie", ignoreCase = true) }) articleCache.remove(safe)
            else runCatching { articleCache.write(safe, Contracts.cacheDocument(article)) }
        }
        // Reached even if the cache write failed, since runCatching swallows it.
        PublicReadTrace.record("article", safe, "network", started)
        article
    } catch (error: IOException) {
        // Fall back to the stale disk copy on network failures, but not on HTTP errors.
        if (error is HubHttpException || cached == null) throw error
        Contracts.article(cached.html)
    }
