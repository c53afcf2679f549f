package com.dorvaren.android.data

import com.dorvaren.android.support.PortalRule
import com.dorvaren.stub.MarketArea
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test

/** Cursor paging (J15): pages follow the portal's cursors to the end and merge by key; a page of another result set is refused. */
class MarketPagingTest {
    @get:Rule val portal = PortalRule()

    @Test
    fun pagesFollowTheCursorsAndMergeIntoTheWholeList() = runBlocking {
        val repository = MarketRepository()
        val filter = MarketFilter("", "CN")
        var page = repository.market(filter)
        var pages = 1
        while (page.hasMore) {
            page = mergePricePage(page, repository.market(filter, page.cursor), true)
            pages += 1
        }
        val stored = portal.portal.area<MarketArea>().records.filter { it["country"] == "CN" }.map { it.getValue("id").toLong() }
        assertEquals(stored.sorted(), page.rows.map { it.id }.sorted())
        assertEquals(listOf(4, ""), listOf(pages, page.cursor))
    }

    @Test
    fun aPageOfAnotherSnapshotOrTheSameCursorIsRefused() {
        val row = PriceRecord("1", 1, "2025-11-28", 2.0, "Corn", "", "CN", "Hebei", "CNY", "tonne", "daily", "s", "", null, null, false, "{}")
        val first = PricePage(listOf(row), emptyList(), "a." + "1".repeat(64), true, 5, "0", "2024-11-28", "2025-11-28", "daily", "{}", null)
        val next = first.copy(rows = listOf(row.copy(key = "2", id = 2), row), cursor = "", hasMore = false)
        assertEquals(listOf("1", "2"), mergePricePage(first, next, true).rows.map { it.key })
        assertThrows(MarketPaginationException::class.java) { mergePricePage(first, next.copy(snapshot = 6), true) }
        assertThrows(MarketPaginationException::class.java) { mergePricePage(first, next.copy(chartSeries = "9"), true) }
        assertThrows(MarketPaginationException::class.java) { mergePricePage(first, first, true) }
    }
}
