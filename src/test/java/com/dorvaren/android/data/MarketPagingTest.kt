package com.dorvaren.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Page merging: a next page adds its new rows; a page of another result set, or of the same cursor, is refused. */
class MarketPagingTest {
    @Test
    fun aPageOfAnotherSnapshotOrTheSameCursorIsRefused() {
        val row = PriceRecord("1", 1, "2025-11-28", 2.0, "Corn", "", "CN", "Hebei", "CNY", "tonne", "daily", "s", "", null, null, false, "{}")
        val first = PricePage(listOf(row), emptyList(), "a." + "1".repeat(64), true, 5, "0", "2024-11-28", "2025-11-28", "daily", "{}", null)
        // The next page repeats row "1", and the merge keeps one copy of it, giving keys 1 then 2.
        val next = first.copy(rows = listOf(row.copy(key = "2", id = 2), row), cursor = "", hasMore = false)
        assertEquals(listOf("1", "2"), mergePricePage(first, next, true).rows.map { it.key })
        // A different snapshot or chart series means another result set. Merging a page with
        // itself repeats the cursor.
        assertThrows(MarketPaginationException::class.java) { mergePricePage(first, next.copy(snapshot = 6), true) }
        assertThrows(MarketPaginationException::class.java) { mergePricePage(first, next.copy(chartSeries = "9"), true) }
        assertThrows(MarketPaginationException::class.java) { mergePricePage(first, first, true) }
    }
}
