/*
 * Holds the query settings for the native market-prices endpoint and turns them into a request
 * URL. The url method checks every field against fixed value sets and cross-field rules, and the
 * first require that fails throws IllegalArgumentException. Once all checks pass, it adds each
 * field as a query parameter, while precision and cursor are added only when present.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

data class MarketFilter(
    val category: String = "pigs",
    val country: String = "CN",
    val region: String = "",
    val variety: String = "",
    val basis: String = "",
    val cadence: String = "native",
    val period: String = "1y",
    val lang: String = "zh",
    val series: String = "0",
    val mode: String = "list",
    val optionKind: String = "all",
    val precision: String? = "source-periods-v1",
) {
    companion object {
        /**
         * Allowed period values; url rejects any other value.
         */
        val periods = listOf("1m", "1y", "5y", "10y")
        /**
         * Named cadences that url accepts in addition to native.
         */
        val frequencies = setOf(
            "daily",
            "observed-weekly",
            "weekly-average",
            "weekly-statistic",
            "reported-week",
            "reported-period",
            "monthly",
            "annual",
            "point"
        )
    }

    fun url(cursor: String = ""): HttpUrl {
        require(mode in listOf("list", "options"))
        require(country.isEmpty() || country.matches(Regex("[A-Z]{2}")))
        require(category.matches(Regex("[a-z-]*")))
        require(period in periods && lang in listOf("zh", "en"))
        require(cadence == "native" || cadence in frequencies)
        // Series is 0 or a number of at most 18 digits with no leading zero, so 7 passes but 007
        // fails.
        require(series.matches(Regex("0|[1-9][0-9]{0,17}")))
        // List mode only allows optionKind all; the other kinds pass only in options mode.
        require(
            optionKind in listOf(
                "all", "region", "variety", "basis", "cadence"
            ) && (mode != "list" || optionKind == "all")
        )
        require(precision == null || precision in listOf("source-weeks-v1", "source-periods-v1"))
        // reported-week accepts either precision, but reported-period on the next line needs
        // source-periods-v1 exactly.
        require(cadence != "reported-week" || precision != null)
        require(cadence != "reported-period" || precision == "source-periods-v1")
        listOf(region, variety, basis).forEach {
            // Empty means the field is unset; otherwise only letters, digits, underscore and
            // hyphen are allowed, up to 4000 characters.
            require(it.length <= 4000 && (it.isEmpty() || it.matches(Regex("[A-Za-z0-9_-]+"))))
        }
        validCursor(cursor, 24_000)
        return "$ORIGIN/native/market-prices/".toHttpUrl().newBuilder().apply {
            listOf(
                "mode" to mode,
                "category" to category,
                "country" to country,
                "region" to region,
                "variety" to variety,
                "basis" to basis,
                "cadence" to cadence,
                "period" to period,
                "lang" to lang,
                "series" to series,
                "optionKind" to optionKind
            ).forEach { addQueryParameter(it.first, it.second) }
            // A null precision leaves the parameter out of the URL.
            precision?.let { addQueryParameter("precision", it) }
            if (cursor.isNotEmpty()) addQueryParameter("cursor", cursor)
        }.build()
    }
}
