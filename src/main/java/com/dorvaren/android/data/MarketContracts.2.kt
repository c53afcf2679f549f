package com.dorvaren.android.data

import java.time.LocalDate
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

internal fun validCursor(value: String, max: Int) {
    // An empty cursor means the first page; any other cursor must be a token, a dot, then 64
    // lowercase hex digits.
    require(value.length <= max && (value.isEmpty() || value.matches(Regex("[A-Za-z0-9_-]+\\.[a-f0-9]{64}")))) {
        "Invalid market cursor"
    }
}

internal fun JSONObject.text(key: String): String =
    get(key) as? String ?: throw IllegalArgumentException("Failed requirement.")

internal fun JSONObject.integer(key: String): Long = get(key)?.let { it as? Number }?.let {
    // Rejects NaN, infinities and fractions, so 3.0 becomes 3 but 3.5 throws.
    if (!it.toDouble().isFinite() || it.toDouble() != it.toLong().toDouble()) throw IllegalArgumentException("Failed requirement.")
    else it.toLong()
} ?: throw IllegalArgumentException("Failed requirement.")

internal fun JSONObject.number(key: String): Double = (get(key) as? Number)
    ?.toDouble()
    ?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("Failed requirement.")
internal fun JSONObject.flag(key: String): Boolean =
    get(key) as? Boolean ?: throw IllegalArgumentException("Failed requirement.")

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

internal fun isDate(value: String): Boolean = try {
    // The round trip rejects dates that match the pattern but do not exist, such as 2023-02-30.
    value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) && LocalDate.parse(value).toString() == value
} catch (e: Exception) {
    false
}

/**
 * Positive when b falls after a, so 2024-01-01 to 2024-01-09 gives 8.
 */
internal fun days(a: String, b: String): Long = LocalDate.parse(b).toEpochDay() - LocalDate.parse(a).toEpochDay()

internal fun safeMarketSource(value: String): Boolean = try {
    // An empty source passes. Otherwise the URL must be http or https with no user info and no
    // whitespace or control characters.
    if (value.isEmpty()) true else value.toHttpUrl().let {
        it.scheme in listOf("https", "http") &&
            it.username.isEmpty() &&
            it.password.isEmpty() &&
            value.none { character -> character.isWhitespace() || character.code < 0x20 || character.code == 0x7f }
    }
} catch (e: Exception) {
    false
}

internal fun mergePricePage(previous: PricePage?, incoming: PricePage, append: Boolean): PricePage {
    if (!append || previous == null) return incoming
    // Appending is only allowed when the previous page had a cursor, the cursor moved, and
    // snapshot, series and identity all match; otherwise the rows would mix two result sets.
    if (
        previous.cursor.isEmpty() ||
        previous.cursor == incoming.cursor ||
        previous.snapshot != incoming.snapshot ||
        previous.chartSeries != incoming.chartSeries ||
        previous.identity != incoming.identity
    ) throw MarketPaginationException()
    // Rows already held come first, so a key repeated on the next page keeps its earlier row.
    return incoming.copy(rows = (previous.rows + incoming.rows).distinctBy(PriceRecord::key))
}

// Largest gap in days that still joins two chart points; 0 keeps every point in its own segment.
internal fun chartGapDays(frequency: String): Long = when (frequency) {
    "daily" -> 1
    "observed-weekly", "weekly-average", "weekly-statistic", "reported-period" -> 8
    "monthly" -> 45
    "annual" -> 400
    else -> 0
}

internal fun chartSegments(points: List<PricePoint>, frequency: String): List<List<PricePoint>> {
    val result = mutableListOf<MutableList<PricePoint>>()
    points.forEach { point ->
        if (
            result.isEmpty() ||
            chartGapDays(frequency) == 0L ||
            days(result.last().last().date, point.date) > chartGapDays(frequency)
        ) result.add(mutableListOf())
        result.last() += point
    }
    return result
}
