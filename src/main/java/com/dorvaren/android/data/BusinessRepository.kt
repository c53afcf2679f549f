/*
 * Loads public business pages and JSON from ORIGIN through an HttpEngine and parses them into
 * feed, product, media, company, catalogue and country results. Every fetch goes through read,
 * which checks the URL, serves an in-memory copy younger than two minutes, merges identical
 * concurrent loads through SingleFlight and follows only narrow canonical redirects. Per-URL
 * revision counters are bumped when a resource answers 401, 403, 404 or 410 or redirects
 * unexpectedly. A load that sees a changed revision fails instead of storing its result. Products
 * and media are also written to the optional disk cache.
 */
package com.dorvaren.android.data

import java.io.IOException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONObject

class BusinessRepository(private val engine: HttpEngine = OkHttpEngine(), private val cache: PublicBusinessCache? = null) {
    private data class PublicRead(val body: String, val url: String)
    private data class Cached(val value: PublicRead, val at: Long)
    private val flight = SingleFlight<PublicRead>()
    /**
     * Access order plus removeEldestEntry makes this an LRU: inserting a 25th key drops the least
     * recently used one, so at most 24 bodies stay. The map also serves as the lock for revisions
     * and disk writes.
     */
    private val memory = object : LinkedHashMap<String, Cached>(24, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>?) = size > 24
    }
    /**
     * Only ever incremented, and clear leaves it alone, so a load that read revision 0 fails its
     * check if the URL was marked gone meanwhile.
     */
    private val revisions = mutableMapOf<String, Int>()
    private fun revision(url: String) = synchronized(memory) { revisions[url] ?: 0 }
    /**
     * Callers hold the memory lock. Throws IllegalStateException when the revision read at the
     * start of a load no longer matches.
     */
    private fun current(url: String, expected: Int) {
        check((revisions[url] ?: 0) == expected) { "Public resource changed while loading" }
    }
    /**
     * Every key loses its memory entry, but only gone resources bump the revision and lose their
     * disk copy, so other error statuses keep the disk entry.
     */
    private fun invalidate(keys: Set<String>, gone: Boolean) = synchronized(memory) {
        keys.forEach {
            memory.remove(it)
            if (gone) {
                revisions[it] = (revisions[it] ?: 0) + 1
                cache?.remove(it)
            }
        }
    }
    /**
     * Accepts only a hop such as /en/products/cp/7/ to /en/company/3/products/9/ in the same
     * language, over https on the origin host at port 443, with no credentials or fragment. The
     * only query allowed is media, either absent or specifications on the source, and identical on
     * the target.
     */
    private fun canonicalRedirect(from: HttpUrl, to: HttpUrl): Boolean {
        val sameOrigin = to.scheme == "https" && to.host == ORIGIN.toHttpUrl().host &&
            to.port == 443 && to.username.isEmpty() && to.password.isEmpty() && to.fragment == null
        val fromMatch = Regex("""^/(zh|en)/products/cp/[1-9][0-9]*/$""").matchEntire(from.encodedPath)
            ?: return false
        val language = fromMatch.groupValues[1]
        val productPath = Regex("""^/$language/company/[1-9][0-9]*/products/[1-9][0-9]*/$""")
        val mediaQueriesDoNotChange = from.queryParameterNames.all { it == "media" } &&
            to.queryParameterNames.all { it == "media" } &&
            (from.queryParameterValues("media") in listOf(emptyList<String?>(), listOf("specifications"))) &&
            to.queryParameterValues("media") == from.queryParameterValues("media")
        return sameOrigin && productPath.matches(to.encodedPath) && mediaQueriesDoNotChange
    }
    private suspend fun read(url: HttpUrl, force: Boolean = false): PublicRead {
        require(url.scheme == "https" && url.host == ORIGIN.toHttpUrl().host && url.username.isEmpty() && url.password.isEmpty())
        // Paths under /native/ are limited to the two JSON endpoints. Other paths go through
        // BusinessUrls.safe without their query, and its return value is ignored.
        if (url.encodedPath.startsWith("/native/")) require(url.encodedPath in listOf("/native/feed/", "/native/countries/")) else BusinessUrls.safe(url.newBuilder().query(null).build().toString())
        val key = url.toString(); val expected = revision(key)
        // A hit needs a non-forced read and an age from 0 to 120000 ms. A negative age, as after
        // the clock moves back, counts as stale.
        synchronized(memory) { memory[key] }?.takeIf { !force && System.currentTimeMillis() - it.at in 0..120_000 }?.let { return it.value }
        // Forced and normal reads use different flight keys, so a forced read never joins a normal
        // load already in flight.
        return flight.read((if (force) "fresh:" else "cached:") + key) {
            var target = url
            // Three exchanges at most: two redirects can be followed, and the third response must
            // be 200, or the loop ends in the too-many-redirects error.
            repeat(3) { attempt ->
                val response = engine.exchange(Request.Builder().url(target).header("Accept", "application/json,text/html").header("User-Agent", "PortalClientAndroid").build())
                // A cancelled caller stops here, before anything is cached or a redirect is
                // followed.
                coroutineContext.ensureActive()
                if (response.status in setOf(301, 302, 303, 307, 308)) {
                    val redirect = target.resolve(response.location)
                    if (redirect == null || !canonicalRedirect(target, redirect)) {
                        invalidate(setOf(key, target.toString()), true)
                        throw IllegalArgumentException("Unsupported public canonical redirect")
                    }
                    BusinessUrls.safe(redirect.toString())
                    target = redirect
                    return@repeat
                }
                // Both the requested key and the last hop are invalidated, so a stale redirect
                // target is not served later.
                if (response.status != 200) invalidate(setOf(key, target.toString()), response.status in setOf(401, 403, 404, 410))
                if (response.status != 200) throw HubHttpException(response.status)
                // Stored under the originally requested key while url keeps the final hop for
                // parsing. The revision check drops the result if the URL was marked gone during
                // this load.
                return@read PublicRead(response.body, target.toString()).also { read ->
                    synchronized(memory) {
                        current(key, expected)
                        memory[key] = Cached(read, System.currentTimeMillis())
                    }
                }
            }
            throw IllegalArgumentException("Too many public canonical redirects")
        }
    }
    /**
     * Items whose key starts with company: or seller: get their titles normalized in the request's
     * language.
     */
    suspend fun feed(request: SourcingRequest, cursor: String = "", force: Boolean = false): FeedPage = withContext(Dispatchers.IO) { Contracts.feed(read(request.url(cursor), force).body, request.language, false).let { page -> page.copy(items = page.items.map { if (it.key.startsWith("company:") || it.key.startsWith("seller:")) it.copy(title = CompanyUrls.displayName(it.title, it.url, request.language)) else it }) } }
    suspend fun product(raw: String, force: Boolean = false): BusinessDetail = withContext(Dispatchers.IO) {
        val started = System.nanoTime(); val requested = BusinessUrls.safe(raw); val expected = revision(requested)
        val saved = withContext(Dispatchers.IO) { cache?.read(requested) }
        // Without force, a fresh disk copy is returned without network once the revision is
        // confirmed unchanged.
        saved?.takeIf { !force && it.fresh }?.let { return@withContext synchronized(memory) { current(requested, expected); it.value }.also { PublicReadTrace.record("product", requested, "disk", started) } }
        try {
            read(requested.toHttpUrl(), force).let {
                val fetched = BusinessContracts.product(it.body, it.url).copy(requestedUrl = requested)
                // The language is en whenever the requested URL contains /en/, otherwise zh.
                val value = fetched.copy(companyName = CompanyUrls.displayName(fetched.companyName, fetched.companyUrl, if (requested.contains("/en/")) "en" else "zh"))
                synchronized(memory) { current(requested, expected); cache?.write(value) }
                value
            }.also { PublicReadTrace.record("product", requested, "loaded", started) }
        } catch (exc: HubHttpException) { throw exc }
        catch (exc: IOException) { saved?.let { synchronized(memory) { current(requested, expected) }; it.value.copy(cachedCopy = true) } ?: throw exc }
    }
    suspend fun productMedia(detail: BusinessDetail, force: Boolean = false): BusinessDetail = withContext(Dispatchers.IO) {
        if (detail.mediaComplete && !force) return@withContext detail
        if (detail.cachedCopy) throw IOException("Media unavailable while offline")
        val expected = revision(detail.requestedUrl)
        // Catalogue entries load media from their product page only when it belongs to the listed company.
        val productUrl = if (detail.catalog && !detail.specification && detail.productListUrl.isNotEmpty()) runCatching { BusinessUrls.companyProducts(detail.productUrl) == detail.productListUrl }.getOrDefault(false).let { if (it) detail.productUrl else detail.requestedUrl } else detail.requestedUrl
        val mediaUrl = BusinessUrls.mediaRequest(productUrl)
        // When mediaRequest returns the product URL unchanged there is nothing extra to fetch, so
        // the detail is only marked complete and saved.
        if (mediaUrl.toString() == productUrl) {
            return@withContext detail.copy(mediaComplete = true).also {
                synchronized(memory) { current(detail.requestedUrl, expected); cache?.write(it) }
            }
        }
        read(mediaUrl, force).let {
            // The query is cut so the detail carries the page address rather than the media
            // request.
            val fetched = BusinessContracts.product(it.body, it.url.substringBefore('?'))
                .copy(requestedUrl = detail.requestedUrl, mediaComplete = true)
            val value = fetched.copy(companyName = CompanyUrls.displayName(fetched.companyName, fetched.companyUrl, if (detail.requestedUrl.contains("/en/")) "en" else "zh"))
            synchronized(memory) { current(detail.requestedUrl, expected); cache?.write(value) }
            value
        }
    }
    suspend fun company(raw: String, base: String = raw, force: Boolean = false): CompanyPublicPage = withContext(Dispatchers.IO) { val safe = CompanyUrls.safe(raw, base); read(safe.toHttpUrl(), force).let { val page = CompanyContracts.page(it.body, safe, base); page.copy(name = CompanyUrls.displayName(page.name, page.home, if (safe.contains("/en/")) "en" else "zh")) } }
    /**
     * The name is normalized against the company home derived from base, not the catalogue URL.
     */
    suspend fun catalogue(raw: String, base: String, force: Boolean = false): CompanyCatalogue = withContext(Dispatchers.IO) { val url = BusinessUrls.catalogueLink(raw, base); read(url, force).let { val page = CompanyContracts.catalogue(it.body, url.toString()); page.copy(companyName = CompanyUrls.displayName(page.companyName, BusinessUrls.companyHome(base), if (url.encodedPath.contains("/en/")) "en" else "zh")) } }
    /**
     * Rejects more than 300 codes or any code that is not two uppercase letters, then drops ZZ and
     * duplicates, keeping first-seen order.
     */
    suspend fun countries(): List<String> = JSONObject(read("$ORIGIN/native/countries/?scope=sourcing".toHttpUrl()).body).getJSONArray("codes").let { array -> require(array.length() <= 300); (0 until array.length()).map { array.getString(it).also { code -> require(code.matches(Regex("[A-Z]{2}"))) } }.filterNot { it == "ZZ" }.distinct() }
    /**
     * Revisions and disk entries survive, so pending loads still see earlier invalidations.
     */
    fun clear() = synchronized(memory) { memory.clear() }
    fun close() { flight.close(); clear() }
}
