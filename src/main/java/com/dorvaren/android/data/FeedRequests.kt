/*
 * Maps seven channel keys onto server channel, filter, sort and topic query parameters. For
 * example, "events" yields channel=industry, filter=news, sort=new, topic=events.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

internal object FeedRequests {
    val channels = listOf("recommend", "latest", "news", "markets", "events", "knowledge", "health")

    fun url(key: String, language: String, cursor: String = ""): HttpUrl {
        require(language in setOf("zh", "en") && key in channels && cursor.length <= 8_000)
        // Only knowledge and health keep their own source. All other keys share industry.
        val source = if (key in setOf("knowledge", "health")) key else "industry"
        val filter = when (key) {
            "markets" -> key
            "recommend", "news", "events" -> "news"
            else -> "all"
        }
        val url = "$ORIGIN/native/feed/".toHttpUrl().newBuilder()
            .addQueryParameter("channel", source)
            .addQueryParameter("filter", filter)
        // Markets is the only key sent without a sort.
        if (key != "markets") url.addQueryParameter("sort", "new")
        if (key == "events") url.addQueryParameter("topic", "events")
        // An empty cursor requests the first page.
        if (cursor.isNotEmpty()) url.addQueryParameter("cursor", cursor)
        return url.addQueryParameter("lang", language)
            .addQueryParameter("posts", "all")
            .addQueryParameter("global", "1")
            .addQueryParameter("content", "current")
            .build()
    }
}
