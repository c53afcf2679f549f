/*
 * Checks topic data for the feed. It reads up to three topic tags from a jsoup card element, maps
 * a feed item's key prefix to a channel, and builds the feed URL for a topic and channel. The keys
 * set is the shared whitelist that both tags and url check.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.jsoup.nodes.Element

object TopicContracts {
    val keys = setOf(
        "pigs", "poultry", "cattle", "sheep", "nutrition", "health", "biosecurity", "equipment", "markets", "management",
        "breeding", "weaning", "youngstock", "vaccination", "parasites", "prevention", "ventilation", "housing", "water", "manure",
        "feedcost", "forage", "additives", "feedformulation", "environment", "digital", "policy", "welfare", "safety", "breedingstock"
    )

    /**
     * An anchor is dropped if its key is unknown, or its label is empty or longer than 60
     * characters. When keys repeat, the first is kept, and then at most three tags remain.
     */
    fun tags(card: Element): List<TopicTag> =
        card.select(".stream-topic-tags a[data-topic]").mapNotNull { anchor ->
            val key = anchor.attr("data-topic")
            // For example, "#pigs " becomes "pigs".
            val label = anchor.text().removePrefix("#").trim()
            if (key in keys && label.isNotEmpty() && label.length <= 60) TopicTag(key, label) else null
        }.distinctBy { it.key }.take(3)

    /**
     * The text before the first ':' picks the channel, so "seller:12" gives suppliers. A key with
     * no ':' is matched whole, and unknown prefixes fall to industry.
     */
    fun channel(item: FeedItem): String = when (item.key.substringBefore(':')) {
        "member", "product" -> "products"
        "seller", "company" -> "suppliers"
        else -> "industry"
    }

    fun url(topic: String, channel: String, language: String, cursor: String = ""): String {
        // require throws IllegalArgumentException on any bad argument, so callers must pass known
        // values.
        require(topic in keys && channel in setOf("industry", "products", "suppliers") && language in setOf("zh", "en"))
        require(cursor.length <= 8000 && '\r' !in cursor && '\n' !in cursor && '\u0000' !in cursor)
        // addQueryParameter encodes each value, and an empty cursor is still sent as "cursor=".
        return "$ORIGIN/native/feed/".toHttpUrl().newBuilder()
            .addQueryParameter("channel", channel)
            .addQueryParameter("filter", "all")
            .addQueryParameter("topic", topic)
            .addQueryParameter("cursor", cursor)
            .addQueryParameter("lang", language)
            .addQueryParameter("posts", "all")
            .addQueryParameter("global", "1")
            .addQueryParameter("content", "current")
            .build().toString()
    }
}
