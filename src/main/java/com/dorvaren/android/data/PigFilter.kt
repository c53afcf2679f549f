/*
 * Holds the query settings for the pig-price endpoint and builds its URL. url() also checks that
 * every setting is allowed, which is why parse calls it before reading a response.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

data class PigFilter(
    val breed: String = "lean",
    val region: String = "",
    val period: String = "1m",
    val cadence: String = "daily",
    val lang: String = "zh",
    val mode: String = "stream",
) {
    fun url(cursor: String = ""): HttpUrl {
        // Region may be blank or two capital letters, and period must appear in
        // MarketFilter.periods.
        require((mode in listOf("latest", "history", "stream") && breed in listOf("lean", "cross", "local", "all") && (region.isEmpty() || region.matches(Regex("[A-Z]{2}"))) && period in MarketFilter.periods && cadence in listOf("daily", "weekly") && lang in listOf("zh", "en")))
        validCursor(cursor, 3000)
        return "$ORIGIN/native/pig-prices/".toHttpUrl().newBuilder()
            .apply { listOf("mode" to mode, "breed" to breed, "region" to region, "period" to period, "cadence" to cadence, "lang" to lang).forEach { (key, value) -> addQueryParameter(key, value) } }
            .apply { if (cursor.isNotEmpty()) addQueryParameter("cursor", cursor) }
            .build()
    }
}
