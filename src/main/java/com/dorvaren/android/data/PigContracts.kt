/*
 * Validates a JSON price page for live pigs against the PigFilter that requested it and turns it
 * into a PricePage. parse checks the header, cursor, dates and region list, then sends each item
 * and chart row through parseRow. It rejects the whole page with require if any rule fails. Rows
 * are copied and enriched with source metadata before being stored as JSON strings.
 */
package com.dorvaren.android.data

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object PigContracts {
    private fun text(item: JSONObject, key: String) = item.text(key)
    private fun integer(item: JSONObject, key: String) = item.integer(key)
    private fun number(item: JSONObject, key: String) = item.number(key)
    private fun flag(item: JSONObject, key: String) = item.flag(key)

    /**
     * Row source URLs must match one of these patterns in full.
     */
    private val sourceProfiles = listOf(
        "https://www\\.chinacoop\\.gov\\.cn/HTML/20[0-9]{2}/[0-9]{2}/[0-9]{2}/[0-9]+\\.html",
        "https://hangqing\\.zhuwang\\.com\\.cn/shengzhu/[0-9]{8}/[0-9]+\\.html",
        "https://www\\.zhuwang\\.com\\.cn/show-63-[0-9]+-1\\.html",
        "https://(xmsyj|scs)\\.moa\\.gov\\.cn/jcyj/20[0-9]{4}/t20[0-9]{6}_[0-9]+\\.htm",
        "https://www\\.nahs\\.org\\.cn/jcyj/jghq/20[0-9]{4}/t20[0-9]{6}_[0-9]+\\.htm"
    )

    fun sourceUrl(url: String): Boolean = sourceProfiles.any { Regex(it).matches(url) }

    fun parse(body: String, filter: PigFilter): PricePage {
        // Rejects filters that could not have produced a valid request.
        filter.url()
        val root = JSONObject(body)
        val filters = root.getJSONObject("filters")
        val source = root.getJSONObject("source")
        val coverage = root.getJSONObject("coverage")
        // With breed "all", items must be national ("CN"). Otherwise a blank region becomes "HE"
        // in history mode and stays empty in other modes, and an empty value turns off the
        // per-item region check below.
        val filteredRegion = if (filter.breed == "all") {
            "CN"
        } else {
            filter.region.ifEmpty { if (filter.mode == "history") "HE" else "" }
        }
        // The echoed filters and cadence must equal what was requested. Breed "all" always expects
        // cadence "observed-weekly", whatever filter.cadence says.
        require(integer(root, "version") == 1L &&
            text(root, "unit") == "CNY/kg" &&
            text(source, "key") in listOf("zhuwang", "mara") &&
            listOf("mode" to filter.mode, "breed" to filter.breed, "region" to filteredRegion, "period" to filter.period, "lang" to filter.lang)
                .all { text(filters, it.first) == it.second } &&
            text(root, "cadence") == (if (filter.breed == "all") "observed-weekly" else filter.cadence) &&
            text(filters, "cadence") == text(root, "cadence")
        )
        // A page cadence of "weekly" is stored as "weekly-average". Every other value passes
        // through unchanged.
        val cadence = if (text(root, "cadence") == "weekly") "weekly-average" else text(root, "cadence")
        val filteredCursor = text(root, "cursor")
        validCursor(filteredCursor, 3000)
        val hasMore = flag(root, "hasMore")
        // The cursor is non-empty exactly when hasMore is true.
        require((filteredCursor.isNotEmpty()) == hasMore)
        val asOf = text(root, "asOf")
        val requestedFrom = text(coverage, "requestedFrom")
        val snapshotVersion = integer(root, "snapshot")
        // Dates are compared as plain strings, so requestedFrom must sort at or before asOf.
        require(isDate(asOf) &&
            isDate(requestedFrom) &&
            requestedFrom <= asOf &&
            snapshotVersion >= 0L
        )
        require(root.getJSONArray("regions").length() <= 32)
        // Each region's name and availability are read but not kept. Only the two-letter code is
        // checked.
        root.getJSONArray("regions").objects().forEach {
            val code = text(it, "code")
            require(Regex("[A-Z]{2}").matches(code))
            text(it, "name")
            flag(it, "available")
        }
        val filtered = root.getJSONArray("items").objects().map { parseRow(asOf, source, filter, cadence, it) }
        val chart = root.getJSONArray("chart").objects().map { parseRow(asOf, source, filter, cadence, it) }
        // Item keys ("date|region") must be unique, so the same day and region cannot appear
        // twice.
        require(filtered.size <= 32 && chart.size <= 3700 && filtered.map { it.key }.toSet().size == filtered.size)
        // In stream mode, items run newest first, and same-date items run by descending region.
        // For example, 2024-05-02|SD before 2024-05-02|HE before 2024-05-01|SD.
        filtered.forEachIndexed { index, item ->
            require((filteredRegion.isEmpty() || item.region == filteredRegion) && (index == 0 || filter.mode != "stream" || item.date < filtered[index - 1].date || item.date == filtered[index - 1].date && item.region < filtered[index - 1].region))
        }
        val chartRegion = text(root, "chartRegion")
        // Chart points share one region, start no earlier than requestedFrom and strictly increase
        // in date, so there are no duplicate days.
        require(chart.foldIndexed(true) { index, valid, item ->
            valid && item.region == chartRegion &&
                item.date >= requestedFrom &&
                (index == 0 || item.date > chart[index - 1].date)
        })
        // The source object is copied through its string form, so these puts leave the parsed root
        // untouched.
        val sourceJson = JSONObject(source.toString())
            .put("region", chartRegion)
            .put("country_code", "CN")
            .put("commodity", "Live pigs")
            .put("variety", filter.breed)
            .put("currency", "CNY")
            .put("unit", "kg")
        return PricePage(
            filtered,
            chart.map(PriceRecord::point),
            filteredCursor,
            hasMore,
            snapshotVersion,
            "pig:$chartRegion:${filter.breed}:$cadence",
            requestedFrom,
            asOf,
            cadence,
            coverage.toString(),
            sourceJson.toString(),
        )
    }

    /**
     * Validates one item or chart row and builds its PriceRecord, keyed by date and region.
     */
    private fun parseRow(asOf: String, source: JSONObject, filter: PigFilter, cadence: String, row: JSONObject): PriceRecord {
        val id = integer(row, "id")
        val region = text(row, "region")
        val date = text(row, "date")
        val endDate = text(row, "endDate")
        val firstObservation = text(row, "firstObservation")
        val lastObservation = text(row, "lastObservation")
        val price = number(row, "value")
        require(id > 0 && Regex("[A-Z]{2}").matches(region))
        require(listOf(date, endDate, firstObservation, lastObservation, text(row, "published")).all(::isDate))
        // The period start, observation span and period end must nest in order. Prices outside 1
        // to 100 inclusive are rejected.
        require(
            date <= firstObservation &&
                firstObservation <= lastObservation &&
                lastObservation <= endDate &&
                date <= asOf &&
                price in 1.0..100.0
        )
        val samples = integer(row, "samples")
        // Samples must be from 1 to 7.
        require(samples in 1 until 8 && sourceUrl(text(row, "sourceUrl")))
        flag(row, "complete")
        text(row, "fetchedAt")
        val previous = if (row.isNull("previous")) null else number(row, "previous")
        val delta = if (row.isNull("delta")) null else number(row, "delta")
        val percent = if (row.isNull("percent")) null else number(row, "percent")
        // If previous is present, delta and percent must agree with it. For example, price 20 and
        // previous 16 need delta 4 (within 0.00011) and percent 25 (within 0.001). If previous is
        // absent, all three related fields must be null.
        if (previous != null) {
            val previousDate = text(row, "previousDate")
            require(previous > 0 && delta != null && percent != null && isDate(previousDate) &&
                previousDate < date && abs(price - previous - delta) <= .000_11 &&
                abs((price / previous - 1) * 100 - percent) <= .001)
        } else {
            require(delta == null && percent == null && row.isNull("previousDate"))
        }
        // Rows from the "mara" source are accepted only for breed "all", region "CN" and cadence
        // "observed-weekly".
        require(text(source, "key") != "mara" || filter.breed == "all" && region == "CN" && cadence == "observed-weekly")
        val rowJson = JSONObject(row.toString())
            .put("sourceOfficial", flag(source, "official"))
            .put("sourceName", text(source, "name"))
            .put("breed", filter.breed)
        return PriceRecord(
            "$date|$region",
            id,
            date,
            price,
            "Live pigs",
            filter.breed,
            "CN",
            region,
            "CNY",
            "kg",
            cadence,
            text(source, "name"),
            text(row, "sourceUrl"),
            delta,
            percent,
            false,
            rowJson.toString(),
        )
    }
}
