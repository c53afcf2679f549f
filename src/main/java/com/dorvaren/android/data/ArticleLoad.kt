/*
 * Loads an article by normalized URL, preferring a fresh disk copy unless forced, else fetching
 * from network.
 */
package com.dorvaren.android.data

suspend fun HubClient.articleLoad(url: String, force: Boolean): Article {
    val started = System.nanoTime()
    val safe = Contracts.contentUrl(url)
    val cached = articleCache.read(safe)
    if (!force && cached?.fresh == true) {
        val article = Contracts.article(cached.html)
        PublicReadTrace.record("article", safe, "disk", started)
        return article
    }
    // A stale cached copy still goes along as the network-failure fallback.
    return articleFlights.read(safe) { articleNetworkFetch(safe, started, cached) }
}
