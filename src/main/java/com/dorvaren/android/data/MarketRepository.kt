/*
 * Fetches JSON from three allowed paths on the origin and turns it into typed results, keeping raw
 * response bodies in a small in-memory cache keyed by full URL. Every public method builds a URL
 * and hands `read` a parser, and `read` either reparses a cached body that is at most two minutes
 * old or fetches over `engine`. Unless `force` is set, a cached body is served first, and `clear`
 * empties the cache.
 */
package com.dorvaren.android.data

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

class MarketRepository(
    private val engine: HttpEngine = OkHttpEngine(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private data class Entry(val body: String, val time: Long)

    /**
     * Access-ordered map (third argument true) that drops the least recently used entry once it
     * holds more than 24.
     */
    private val memory = object : LinkedHashMap<String, Entry>(32, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > 24
    }

    private suspend fun <T> read(url: HttpUrl, force: Boolean, parse: (String) -> T): T {
        // Only https URLs on the origin's host with one of these exact paths pass; the query
        // string is not checked.
        require(url.scheme == "https" && url.host == ORIGIN.toHttpUrl().host && url.encodedPath in listOf(
            "/native/market-prices/", "/native/pig-prices/", "/native/countries/"))
        val key = url.toString()
        val cached = synchronized(memory) { memory[key] }
        if (!force && cached != null) {
            val age = clock() - cached.time
            // Age in milliseconds: stored at 1000 and read at 121000 is still fresh, at 121001 it
            // is refetched, and a negative age from a clock moved back also refetches.
            if (age in 0..120_000) return parse(cached.body)
        }
        val request = Request.Builder().url(url).header("Accept", "application/json")
            .header("User-Agent", "DorvarenAndroid/0.2.0").build()
        val response = engine.exchange(request)
        // A coroutine cancelled during the exchange throws here, so the response is neither parsed
        // nor cached.
        coroutineContext.ensureActive()
        if (response.status != 200) throw HubHttpException(response.status)
        // Parsing comes before storing, so a body the parser rejects is never cached.
        val value = parse(response.body)
        // Responses that set cookies or forbid storing are not cached
        if (response.headers["Set-Cookie"] == null && !response.headers["Cache-Control"].orEmpty().contains("no-store", ignoreCase = true))
            // The raw body is stored rather than the parsed value, so each hit reparses it with
            // that call's parser.
            synchronized(memory) { memory[key] = Entry(response.body, clock()) }
        return value
    }

    suspend fun market(f: MarketFilter, cursor: String = "", force: Boolean = false) =
        read(f.url(cursor), force) { MarketContracts.parse(it, f) }
    suspend fun options(f: MarketFilter, force: Boolean = false) =
        read(f.url(), force) { MarketContracts.options(it, f) }
    suspend fun pig(f: PigFilter, cursor: String = "", force: Boolean = false) =
        read(f.url(cursor), force) { PigContracts.parse(it, f) }
    suspend fun countries(force: Boolean = false) =
        read("$ORIGIN/native/countries/?scope=prices".toHttpUrl(), force) {
            val root = JSONObject(it); val codes = root.getJSONArray("codes")
            // At most 300 codes; each must be two uppercase letters, "ZZ" is dropped and
            // duplicates keep their first position.
            require(codes.length() <= 300)
            (0 until codes.length()).map { i -> codes.getString(i).also { c -> require(Regex("[A-Z]{2}").matches(c)) } }.filter { it != "ZZ" }.distinct()
        }
    fun clear() = synchronized(memory) { memory.clear() }
}
