/*
 * Checks JSON responses from a market price service against the filters that were requested, and
 * turns them into PricePage and MarketChoices values. It also provides helpers for paging and for
 * splitting charts. parse and options first build the expected filters' URL. They then read the
 * body only through the strict accessors at the bottom (text, integer, number, flag), which throw
 * on a missing or wrongly typed field, and require the echoed filters to match exactly. Any
 * inconsistency throws rather than returning partial data. mergePricePage appends a later page
 * only when snapshot, chart series and identity agree, and chartSegments splits chart points
 * wherever the gap between them exceeds a per-frequency number of days.
 */
package com.dorvaren.android.data

import java.time.LocalDate
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private String extensions forward to the top-level helpers, so that checks read as
 * date.isDate() inside the parsers.
 */
internal object MarketContracts {
    private fun String.isDate() = isDate(this)
    private fun String.days(other: String) = days(this, other)
    private fun String.validCursor(max: Int) = validCursor(this, max)
    private fun String.safeMarketSource() = safeMarketSource(this)

    /**
     * Reads options[key] in server order; a list longer than 5000 entries, or any entry with an
     * empty, over-long or repeated key or an empty label, rejects the whole list.
     */
    private fun disclosedOptions(root: JSONObject, key: String, filters: MarketFilter): List<MarketOption> {
        val values = root.getJSONObject("options").getJSONArray(key).objects()
        if (values.size > 5000) throw IllegalArgumentException("Failed requirement.")
        val seen = linkedSetOf<String>()
        return values.map { item ->
            val value = item.text("key")
            val label = item.text("label")
            if (value.isEmpty() || value.length > 4000 || !seen.add(value) || label.isEmpty()) throw IllegalArgumentException("Failed requirement.")
            // Cadence keys must be known frequencies: "reported-week" needs any non-null
            // precision, and "reported-period" needs precision "source-periods-v1". Every other
            // option key may contain only letters, digits, underscore and hyphen.
            if (key == "cadence") {
                if (value !in MarketFilter.frequencies ||
                    value == "reported-week" && filters.precision == null ||
                    value == "reported-period" && filters.precision != "source-periods-v1"
                ) throw IllegalArgumentException("Failed requirement.")
            } else if (!value.matches(Regex("[A-Za-z0-9_-]+"))) throw IllegalArgumentException("Failed requirement.")
            MarketOption(value, label)
        }
    }

    /**
     * Each listed key must be present as a string equal to the requested value, because text
     * throws on absence, JSON null or non-strings; the exception names the first mismatching key.
     */
    private fun echoedFilters(root: JSONObject, filters: MarketFilter) {
        mapOf(
            "mode" to filters.mode,
            "category" to filters.category,
            "country" to filters.country,
            "region" to filters.region,
            "variety" to filters.variety,
            "basis" to filters.basis,
            "cadence" to filters.cadence,
            "period" to filters.period,
            "lang" to filters.lang,
            "series" to filters.series
        ).forEach { (key, expected) -> if (root.text(key) != expected) throw IllegalArgumentException("Market filter mismatch: $key") }
        // An absent optionKind counts as "all".
        if (root.optString("optionKind", "all") != filters.optionKind) throw IllegalArgumentException("Failed requirement.")
        // An absent precision must pair with a null filter precision, and a present one must match
        // it exactly.
        if ((if (root.has("precision")) root.text("precision") else null) != filters.precision) {
            throw IllegalArgumentException("Failed requirement.")
        }
    }

    /**
     * Only the reported-week, reported-period and weekly-statistic cadences are checked here; any
     * other cadence returns without inspecting the item.
     */
    private fun requireReportedBoundary(
        item: JSONObject,
        date: String,
        cadence: String,
        filters: MarketFilter,
        asOf: String
    ) {
        if (cadence == "reported-week") {
            val year = item.integer("reportYear")
            val week = item.integer("reportWeek")
            // The label must be exactly the text built from reportYear and reportWeek. The date's
            // year may differ from reportYear by at most one, so date 2025-01-03 with reportYear
            // 2024 passes.
            if (filters.precision == null || year !in 2016..2100 || week !in 1..53 ||
                item.text("originalWeekLabel") != "${year}年第${week}周" ||
                kotlin.math.abs(date.take(4).toInt() - year) > 1
            ) throw IllegalArgumentException("Failed requirement.")
            // A reported-week entry is a publication date with no known period, so the period
            // fields used below are forbidden.
            if (item.text("published") != date ||
                item.text("coordinateKind") != "publication-date" ||
                item.text("datePrecision") != "source-week-label" ||
                item.flag("knownPeriodBoundaries") ||
                item.text("weekCalendar") != "undefined"
            ) throw IllegalArgumentException("Failed requirement.")
            if (item.has("periodStart") || item.has("periodEnd") || item.has("dateIsPeriodAnchor")) {
                throw IllegalArgumentException("Failed requirement.")
            }
        }
        if (cadence == "reported-period" || cadence == "weekly-statistic") {
            val start = item.text("periodStart")
            val end = item.text("periodEnd")
            // start.days(end) == 6 means seven calendar days inclusive, for example 2024-06-03 to
            // 2024-06-09, and the period must end on the entry's date.
            if (!start.isDate() || !end.isDate() || end != date || start.days(end) != 6L ||
                !item.flag("dateIsPeriodAnchor")
            ) throw IllegalArgumentException("Failed requirement.")
            // Weekly statistics must span a Monday-to-Sunday week.
            if (cadence == "weekly-statistic") {
                if (LocalDate.parse(start).dayOfWeek.value != 1) throw IllegalArgumentException("Failed requirement.")
                // Weekly statistics skip the publication checks that reported periods need.
                return
            }
            val published = item.text("published")
            // The dates are validated yyyy-MM-dd strings, so string comparison orders them
            // chronologically. Publication must fall 0 to 120 days after the period end and no
            // later than asOf.
            if (filters.precision != "source-periods-v1" || !published.isDate() ||
                published > asOf || end.days(published) !in 0..120 ||
                item.text("coordinateKind") != "period-end" ||
                item.text("datePrecision") != "source-period" ||
                !item.flag("knownPeriodBoundaries") ||
                item.text("periodCalendar") != "source-defined" ||
                item.has("reportYear") || item.has("reportWeek")
            ) throw IllegalArgumentException("Failed requirement.")
        }
    }

    /**
     * Checks proceed from header to coverage to items to chart, and the first violation throws;
     * the page is built only after every item and chart row has passed.
     */
    fun parse(body: String, expectedFilters: MarketFilter): PricePage {
        // The returned URL is unused; an exception while building it aborts parsing before the
        // body is read.
        expectedFilters.url()
        val root = JSONObject(body)
        if (root.integer("version") != 1L) throw IllegalArgumentException("Failed requirement.")
        val filters = root.getJSONObject("filters")
        echoedFilters(filters, expectedFilters)
        val snapshot = root.integer("snapshot")
        val asOf = root.text("asOf")
        val requestedFrom = root.text("requestedFrom")
        if (snapshot < 0 || !asOf.isDate() || !requestedFrom.isDate() || requestedFrom > asOf) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val cursor = root.text("cursor")
        // A non-empty cursor is a token, a dot and 64 lowercase hex digits.
        cursor.validCursor(24_000)
        val hasMore = root.flag("hasMore")
        // hasMore must agree with whether a cursor is present.
        if (hasMore != cursor.isNotEmpty() || !root.flag("sourcePeriodsPreserved")) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val coverage = root.getJSONObject("coverage")
        val complete = coverage.flag("complete")
        val frequency = coverage.text("frequency")
        if (frequency !in MarketFilter.frequencies) throw IllegalArgumentException("Failed requirement.")
        // Conflict dates are later excluded from the chart and forbid a complete coverage claim.
        val dates = root.getJSONArray("conflictDates").let { array ->
            (0 until array.length()).map { index ->
                array.getString(index).also { if (!it.isDate()) throw IllegalArgumentException("Failed requirement.") }
            }
        }
        // The counts must reconcile: expected 10 and observed 7 require exactly 3 distinct missing
        // periods. Complete coverage also needs an audit, at least one expected period, nothing
        // missing and no conflict dates.
        if (coverage.has("audited")) {
            val audited = coverage.flag("audited")
            val expected = coverage.integer("expectedPeriods")
            val observed = coverage.integer("observedPeriods")
            val missingArray = coverage.getJSONArray("missingPeriods")
            val missing = (0 until missingArray.length()).map { missingArray.getString(it) }
            if (observed < 0 || expected < observed || expected - observed != missing.size.toLong() ||
                missing.size != missing.distinct().size
            ) {
                throw IllegalArgumentException("Failed requirement.")
            }
            if (complete && (!audited || expected <= 0 || missing.isNotEmpty() || dates.isNotEmpty())) {
                throw IllegalArgumentException("Failed requirement.")
            }
        } else if (complete) {
            throw IllegalArgumentException("Failed requirement.")
        }
        // Reported cadences may carry an audit block but must never claim audited or complete, and
        // the basis must name the matching source calendar.
        if (frequency == "reported-week" && (expectedFilters.precision == null ||
                !coverage.has("audited") || coverage.flag("audited") || complete ||
                coverage.text("basis") != "undefined-source-week-calendar")
        ) throw IllegalArgumentException("Failed requirement.")
        if (frequency == "reported-period" && (expectedFilters.precision != "source-periods-v1" ||
                !coverage.has("audited") || coverage.flag("audited") || complete ||
                coverage.text("basis") != "explicit-source-periods")
        ) throw IllegalArgumentException("Failed requirement.")
        val array = root.getJSONArray("items")
        val itemValues = array.objects()
        // A page holds at most 26 items, and totalItems cannot be smaller than the page.
        if (itemValues.size > 26 || root.integer("totalItems") < itemValues.size) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val seen = linkedSetOf<Long>()
        // Ids must lie within 1..snapshot and be unique. Items must be ordered newest first, since
        // each date may not exceed the previous one. A "native" cadence filter allows any known
        // cadence.
        val items = itemValues.mapIndexed { index, item ->
            val value = item.integer("id")
            val date = item.text("date")
            val number = item.number("value")
            val cadence = item.text("cadence")
            val country = item.text("country")
            val conflictCurrent = item.flag("conflictCurrent")
            if (value !in 1..snapshot || !seen.add(value) ||
                !date.isDate() || date > asOf || !(number > 0) || cadence !in MarketFilter.frequencies ||
                expectedFilters.country.isNotEmpty() && country != expectedFilters.country ||
                expectedFilters.cadence != "native" && cadence != expectedFilters.cadence ||
                index > 0 && date > itemValues[index - 1].text("date")
            ) throw IllegalArgumentException("Failed requirement.")
            // A JSON null source becomes the empty string, which safeMarketSource accepts.
            val sourceUrl = if (item.isNull("sourceUrl")) "" else item.text("sourceUrl")
            if (!sourceUrl.safeMarketSource()) {
                throw IllegalArgumentException("Failed requirement.")
            }
            requireReportedBoundary(item, date, cadence, expectedFilters, asOf)
            // The change fields are either all present or all null.
            val changeFields = listOf("delta", "percent", "previousDate")
            // count is 0 or 3 here, so either all three fields are read or none are.
            val nullCount = changeFields.count(item::isNull)
            if (nullCount != 0 && nullCount != changeFields.size) throw IllegalArgumentException("Failed requirement.")
            val delta = if (nullCount == changeFields.size) null else item.number("delta")
            val percent = if (nullCount == changeFields.size) null else item.number("percent")
            if (delta != null) {
                val previousDate = item.text("previousDate")
                // The earlier price is derived from the change: value 110 with delta 10 gives
                // previous 100, so percent must be within 0.01 of 10.0. An item marked
                // conflictCurrent may not carry a change.
                val previous = number - delta
                if (conflictCurrent || !previousDate.isDate() || previousDate >= date || !(previous > 0) ||
                    !(kotlin.math.abs(delta * 100 / previous - percent!!) <= 0.01)
                ) {
                    throw IllegalArgumentException("Failed requirement.")
                }
            }
            // Reported cadences never carry change fields.
            if (cadence in setOf("reported-week", "reported-period") && delta != null) {
                throw IllegalArgumentException("Failed requirement.")
            }
            // The id doubles as the record key. For a JSON null, optString yields the text "null",
            // which becomes empty, as does an absent variety. The raw item JSON is kept as the
            // last field.
            PriceRecord(value.toString(), value, date, number, item.text("commodity"), item.optString("variety").takeUnless { it == "null" }.orEmpty(), country, item.text("region"), item.text("currency"), item.text("unit"), cadence, item.text("source"), sourceUrl, delta, percent, conflictCurrent, item.toString())
        }
        // A chartSeries of 0 means no chart: rows must be empty and identity null. Otherwise,
        // identity must match the coverage frequency and, when filtered, the country.
        val series = root.integer("chartSeries")
        if (series < 0) throw IllegalArgumentException("Failed requirement.")
        val identity = if (root.isNull("chartIdentity")) null else root.getJSONObject("chartIdentity")
        val rows = root.getJSONArray("chart").objects()
        if (rows.size > 5_000) throw IllegalArgumentException("Failed requirement.")
        val chartValid = if (series == 0L) rows.isEmpty() && identity == null else {
            identity != null && identity.text("cadence") == frequency &&
                (expectedFilters.country.isEmpty() || identity.text("country_code") == expectedFilters.country)
        }
        if (!chartValid) throw IllegalArgumentException("Failed requirement.")
        // Unlike items, chart rows must have strictly ascending dates inside requestedFrom..asOf
        // and must not fall on a conflict date.
        val chart = rows.mapIndexed { index, row ->
            val date = row.text("date")
            val value = row.number("value")
            val sourceUrl = if (row.isNull("sourceUrl")) "" else row.text("sourceUrl")
            if (!date.isDate() || date < requestedFrom || date > asOf || !(value > 0) ||
                !sourceUrl.safeMarketSource() || index > 0 && date <= rows[index - 1].text("date") ||
                date in dates
            ) {
                throw IllegalArgumentException("Failed requirement.")
            }
            if (frequency in setOf("reported-week", "reported-period")) {
                requireReportedBoundary(row, date, frequency, expectedFilters, asOf)
            }
            PricePoint(date, value, sourceUrl, row.toString())
        }
        // hasMore is rebuilt from the cursor, which was already checked to agree with the flag.
        return PricePage(
            items,
            chart,
            cursor,
            cursor.isNotEmpty(),
            snapshot,
            series.toString(),
            requestedFrom,
            asOf,
            frequency,
            coverage.toString(),
            identity?.toString(),
            dates
        )
    }

    /**
     * Besides the header and echoed filters, truncatedOptions must hold a boolean for each of the
     * four keys, since flag throws otherwise. A key whose flag is true is also recorded in the
     * truncated set.
     */
    fun options(body: String, expectedFilters: MarketFilter): MarketChoices {
        expectedFilters.url()
        val root = JSONObject(body)
        if (root.integer("version") != 1L || root.integer("snapshot") < 0 ||
            !root.text("asOf").isDate()
        ) {
            throw IllegalArgumentException("Failed requirement.")
        }
        echoedFilters(root.getJSONObject("filters"), expectedFilters)
        val truncated = mutableSetOf<String>()
        return MarketChoices(
            listOf("region", "variety", "basis", "cadence").associateWith { key ->
                if (root.getJSONObject("truncatedOptions").flag(key)) {
                    truncated += key
                }
                disclosedOptions(root, key, expectedFilters)
            },
            truncated
        )
    }

}

/**
 * The require call throws IllegalArgumentException with the message "Invalid market cursor".
 */
internal fun validCursor(value: String, max: Int) {
    require(value.length <= max && (value.isEmpty() || value.matches(Regex("[A-Za-z0-9_-]+\\.[a-f0-9]{64}")))) {
        "Invalid market cursor"
    }
}

/**
 * get throws JSONException for a missing key, and JSON null is not a String, so both fail.
 */
internal fun JSONObject.text(key: String): String =
    get(key) as? String ?: throw IllegalArgumentException("Failed requirement.")

/**
 * Accepts any finite whole Number: 3.0 becomes 3, while 3.5 throws.
 */
internal fun JSONObject.integer(key: String): Long = get(key)?.let { it as? Number }?.let {
    if (!it.toDouble().isFinite() || it.toDouble() != it.toLong().toDouble()) throw IllegalArgumentException("Failed requirement.")
    else it.toLong()
} ?: throw IllegalArgumentException("Failed requirement.")

/**
 * Rejects NaN and infinities, so callers only compare finite values.
 */
internal fun JSONObject.number(key: String): Double = (get(key) as? Number)
    ?.toDouble()
    ?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("Failed requirement.")
internal fun JSONObject.flag(key: String): Boolean =
    get(key) as? Boolean ?: throw IllegalArgumentException("Failed requirement.")

/**
 * getJSONObject throws if any element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

/**
 * The regex fixes the shape, and the strict ISO parse rejects impossible dates such as 2023-02-30
 * by throwing, which yields false.
 */
internal fun isDate(value: String): Boolean = try {
    value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) && LocalDate.parse(value).toString() == value
} catch (e: Exception) {
    false
}

/**
 * Returns b minus a in days, negative when b is earlier; unparseable input throws.
 */
internal fun days(a: String, b: String): Long = LocalDate.parse(b).toEpochDay() - LocalDate.parse(a).toEpochDay()

/**
 * Empty means no source and is allowed. Otherwise, the URL must parse as http or https without
 * credentials, and the raw string must contain no whitespace or control characters; a parse
 * failure yields false.
 */
internal fun safeMarketSource(value: String): Boolean = try {
    if (value.isEmpty()) true else value.toHttpUrl().let {
        it.scheme in listOf("https", "http") &&
            it.username.isEmpty() &&
            it.password.isEmpty() &&
            value.none { character -> character.isWhitespace() || character.code < 0x20 || character.code == 0x7f }
    }
} catch (e: Exception) {
    false
}

/**
 * Appending needs a previous page that had a cursor, a different next cursor, and the same
 * snapshot, chart series and identity, otherwise MarketPaginationException. Duplicate keys keep
 * the previous copy, and all other fields, including the chart, come from the incoming page.
 */
internal fun mergePricePage(previous: PricePage?, incoming: PricePage, append: Boolean): PricePage {
    if (!append || previous == null) return incoming
    if (
        previous.cursor.isEmpty() ||
        previous.cursor == incoming.cursor ||
        previous.snapshot != incoming.snapshot ||
        previous.chartSeries != incoming.chartSeries ||
        previous.identity != incoming.identity
    ) throw MarketPaginationException()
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

/**
 * Starts a segment at the first point, for every point when the gap limit is 0, or after a longer
 * gap. For "monthly", 2024-01-31 to 2024-03-15 spans 44 days and stays joined, while 2024-03-20
 * spans 49 and splits.
 */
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
