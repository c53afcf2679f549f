/*
 * The stand-in for the portal: market prices. Price records are seeded from
 * seed/market-prices.tsv and seed/pig-prices.tsv; each answer is computed from them and the request:
 * filters, periods, options, change fields, single-series charts, pig weekly means and signed page
 * cursors (`o<offset>.<sha256 of the query and offset>`, refused with 400 when altered).
 */
package com.dorvaren.stub

import java.time.DayOfWeek
import java.time.LocalDate

class MarketArea(portal: Portal) : Area(portal) {
    val records = portal.seed("market-prices.tsv")
    val pigs = portal.seed("pig-prices.tsv")
    private val asOf = records.maxOf { it.getValue("date") }
    private val pigAsOf = pigs.maxOf { it.getValue("date") }
    private val seriesFields = listOf("category", "commodity", "variety", "country", "region", "city", "basis", "cadence", "currency", "unit", "source")

    init {
        get("/native/market-prices/") { if (query["mode"] == "options") options() else list() }
        get("/native/pig-prices/") { pig() }
        get("/native/countries/") {
            if (query["scope"] == "sourcing") portal.area<SourcingArea>().countries() else if (query["scope"] != "prices") status(400) else json(mapOf("codes" to (records.map { it.getValue("country") } + "CN").distinct().sorted()))
        }
    }

    private fun series(row: Map<String, String>) = seriesFields.map(row::getValue)
    private fun id(row: Map<String, String>) = row.getValue("id").toLong()

    private fun from(last: String, period: String?): String = LocalDate.parse(last).let {
        when (period) { "1m" -> it.minusMonths(1); "1y" -> it.minusYears(1); "5y" -> it.minusYears(5); "10y" -> it.minusYears(10); else -> throw Halt(status(400, "period")) }
    }.toString()

    private fun Call.cursorFor(offset: Int) = "o$offset." + sha256((query - "cursor").toSortedMap().toString() + offset)

    /** The rows of this page and the cursor of the next one ("" on the last page). */
    private fun <T> Call.page(rows: List<T>, size: Int): Pair<List<T>, String> {
        val cursor = query["cursor"].orEmpty()
        val offset = if (cursor.isEmpty()) 0 else cursor.substringBefore('.').removePrefix("o").toIntOrNull()
        if (offset == null || cursor.isNotEmpty() && cursor != cursorFor(offset) || offset > rows.size) throw Halt(status(400, "cursor"))
        val end = minOf(rows.size, offset + size)
        return rows.subList(offset, end) to if (end < rows.size) cursorFor(end) else ""
    }

    /** Records matching the request's filters within its period, the [except] filter left out. */
    private fun Call.matching(except: String? = null): List<Map<String, String>> {
        val start = from(asOf, query["period"])
        return records.filter { row ->
            row.getValue("date") >= start && listOf("category", "country", "region", "variety", "basis").all { key ->
                key == except || query[key].isNullOrEmpty() || row[key] == query[key]
            } && (except == "cadence" || query["cadence"] in listOf(null, "native") || row["cadence"] == query["cadence"])
        }
    }

    private fun Call.filters() = (listOf("mode", "category", "country", "region", "variety", "basis", "cadence", "period", "lang", "series", "optionKind", "precision")
        .mapNotNull { key -> query[key]?.let { key to it } }.toMap())

    private fun Call.list(): Reply {
        val chosen = query["series"]?.toLongOrNull()?.takeIf { it > 0 }?.let { id -> records.firstOrNull { id(it) == id }?.let(::series) ?: throw Halt(status(404)) }
        val rows = matching().filter { chosen == null || series(it) == chosen }.sortedWith(compareByDescending<Map<String, String>> { it.getValue("date") }.thenBy(::id))
        val (items, cursor) = page(rows, 10)
        // A chart is drawn only when every matching row belongs to one series.
        val single = rows.map(::series).distinct().singleOrNull()
        val frequency = query["cadence"]?.takeIf { it != "native" } ?: rows.firstOrNull()?.get("cadence") ?: "daily"
        val chart = if (single == null) emptyList() else rows.sortedBy { it.getValue("date") }
        val identity = single?.let { seriesFields.zip(it).toMap() }
        return json(mapOf(
            "version" to 1, "filters" to filters(), "snapshot" to records.size, "asOf" to asOf, "requestedFrom" to from(asOf, query["period"]),
            "cursor" to cursor, "hasMore" to cursor.isNotEmpty(), "sourcePeriodsPreserved" to true, "totalItems" to rows.size, "conflictDates" to emptyList<String>(),
            "coverage" to mapOf("complete" to false, "frequency" to frequency),
            "items" to items.map(::item),
            "chartSeries" to (single?.let { records.filter { row -> series(row) == it }.minOf(::id) } ?: 0),
            "chartIdentity" to identity?.let { it + mapOf("cadence" to frequency, "country_code" to it.getValue("country")) },
            "chart" to chart.map { mapOf("date" to it["date"], "value" to it.getValue("value").toDouble(), "sourceUrl" to it["sourceUrl"]?.ifEmpty { null }) },
        ))
    }

    /** One list row with its change against the series' previous record. */
    private fun item(row: Map<String, String>): Map<String, Any?> {
        val previous = records.filter { series(it) == series(row) && it.getValue("date") < row.getValue("date") }.maxByOrNull { it.getValue("date") }
        val value = row.getValue("value").toDouble()
        val delta = previous?.let { value - it.getValue("value").toDouble() }
        return row.filterKeys { it != "category" && it != "id" } + mapOf(
            "id" to id(row), "value" to value, "sourceUrl" to row["sourceUrl"]?.ifEmpty { null }, "conflictCurrent" to false,
            "delta" to delta, "percent" to delta?.let { it * 100 / (value - it) }, "previousDate" to previous?.get("date"),
        )
    }

    private fun Call.options(): Reply {
        val kinds = listOf("region", "variety", "basis", "cadence")
        if (query["optionKind"] !in kinds) return status(400, "optionKind")
        return json(mapOf(
            "version" to 1, "snapshot" to records.size, "asOf" to asOf, "filters" to filters(),
            "truncatedOptions" to kinds.associateWith { false },
            "options" to kinds.associateWith { kind ->
                matching(kind).mapNotNull { it[kind]?.ifEmpty { null } }.distinct().sorted()
                    .map { mapOf("key" to it, "label" to it.replace('-', ' ').replaceFirstChar(Char::uppercase)) }
            },
        ))
    }

    private class PigRow(val id: Long, val region: String, val date: String, val first: String, val last: String, val end: String, val value: Double, val samples: Int, val url: String)

    /** Daily rows as seeded, or weekly means (Monday to Sunday) computed from them. */
    private fun pigRows(breed: String, weekly: Boolean): List<PigRow> {
        val daily = pigs.filter { it["breed"] == breed }.map {
            val date = it.getValue("date")
            PigRow(it.getValue("id").toLong(), it.getValue("region"), date, date, date, date, it.getValue("value").toDouble(), 1, it.getValue("sourceUrl"))
        }
        if (!weekly) return daily
        return daily.groupBy { it.region to LocalDate.parse(it.date).with(DayOfWeek.MONDAY) }.map { (key, week) ->
            val monday = key.second
            PigRow(week.minOf { it.id }, key.first, monday.toString(), week.minOf { it.date }, week.maxOf { it.date }, monday.plusDays(6).toString(),
                Math.round(week.sumOf { it.value } / week.size * 100) / 100.0, week.size, week.maxBy { it.date }.url)
        }
    }

    private fun Call.pig(): Reply {
        val mode = query["mode"]; val breed = query["breed"].orEmpty(); val cadence = query["cadence"]
        if (mode !in listOf("latest", "history", "stream") || breed !in listOf("lean", "cross", "local", "all") || cadence !in listOf("daily", "weekly")) return status(400)
        val region = if (breed == "all") "CN" else query["region"].orEmpty().ifEmpty { if (mode == "history") "HE" else "" }
        val rootCadence = if (breed == "all") "observed-weekly" else cadence!!
        val start = from(pigAsOf, query["period"])
        val all = pigRows(breed, cadence == "weekly" && breed != "all")
        val inRange = all.filter { it.date >= start }
        var listed = inRange.filter { region.isEmpty() || it.region == region }.sortedWith(compareByDescending<PigRow> { it.date }.thenByDescending { it.region })
        if (mode == "latest") listed = listed.distinctBy { it.region }
        val (items, cursor) = page(listed, 8)
        val chartRegion = region.ifEmpty { listed.firstOrNull()?.region ?: "HE" }
        val source = pigs.first { it["breed"] == breed }
        fun row(row: PigRow): Map<String, Any?> {
            val previous = all.filter { it.region == row.region && it.date < row.date }.maxByOrNull { it.date }
            return mapOf(
                "id" to row.id, "region" to row.region, "date" to row.date, "endDate" to row.end, "firstObservation" to row.first, "lastObservation" to row.last,
                "published" to row.last, "value" to row.value, "samples" to row.samples, "sourceUrl" to row.url, "complete" to (row.samples == 1 || row.samples == 7),
                "fetchedAt" to row.last + "T08:00:00Z", "previous" to previous?.value, "delta" to previous?.let { row.value - it.value },
                "percent" to previous?.let { (row.value / it.value - 1) * 100 }, "previousDate" to previous?.date,
            )
        }
        return json(mapOf(
            "version" to 1, "unit" to "CNY/kg", "cadence" to rootCadence,
            "source" to mapOf("key" to source["source"], "name" to source["sourceName"], "official" to (source["source"] == "mara")),
            "filters" to mapOf("mode" to mode, "breed" to breed, "region" to region, "period" to query["period"], "lang" to query["lang"], "cadence" to rootCadence),
            "cursor" to cursor, "hasMore" to cursor.isNotEmpty(), "asOf" to pigAsOf, "coverage" to mapOf("requestedFrom" to start), "snapshot" to pigs.size,
            "regions" to pigs.map { it.getValue("region") }.distinct().sorted().map { code -> mapOf("code" to code, "name" to code, "available" to all.any { it.region == code }) },
            "chartRegion" to chartRegion,
            "items" to items.map(::row),
            "chart" to inRange.filter { it.region == chartRegion }.sortedBy { it.date }.map(::row),
        ))
    }
}
