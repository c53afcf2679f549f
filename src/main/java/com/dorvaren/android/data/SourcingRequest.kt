package com.dorvaren.android.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * One sourcing feed: the tab (0 products, 1 suppliers, 2 sellers, 3 buying requests, 4 supply, 5 member
 * products), the content language and the country filter ("" for global).
 */
data class SourcingRequest(val tab: Int, val language: String, val country: String) {
    fun url(cursor: String = ""): HttpUrl {
        // The country is empty or two uppercase letters, and the cursor holds at most 8,000
        // characters.
        require(tab in channels.indices && language in setOf("zh", "en") && country.matches(Regex("(?:[A-Z]{2})?")) && cursor.length <= 8_000)
        // The tab indexes channels, so their order must match the tab numbers.
        val url = "$ORIGIN/native/feed/".toHttpUrl().newBuilder().addQueryParameter("channel", channels[tab])
        if (country.isNotEmpty()) url.addQueryParameter("country", country)
        // An empty cursor means the first page, so no cursor parameter is sent.
        if (cursor.isNotEmpty()) url.addQueryParameter("cursor", cursor)
        // Parameters are always added in the order channel, country, cursor, lang.
        return url.addQueryParameter("lang", language).build()
    }

    companion object {
        val channels = listOf("products", "suppliers", "sellers", "rfq", "supply", "member")
    }
}
