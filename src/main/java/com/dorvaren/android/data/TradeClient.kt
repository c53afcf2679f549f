/*
 * Fetches and parses a trade detail page. It resolves the URL through TradeContracts.identity,
 * sends an uncached HTML GET through the engine, then parses the response against that same URL.
 */
package com.dorvaren.android.data

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import okhttp3.Request

class TradeClient(private val engine: HttpEngine = OkHttpEngine()) {
    suspend fun detail(url: String): TradeDetail {
        val identity = TradeContracts.identity(url)
        val request = Request.Builder().url(identity.url)
            .header("Accept", "text/html")
            .header("Cache-Control", "no-store").build()
        val response = engine.exchange(request)
        // Throws if the coroutine was cancelled during the exchange, so a cancelled call never
        // parses.
        coroutineContext.ensureActive()
        return TradeContracts.parse(response, identity.url)
    }
}
