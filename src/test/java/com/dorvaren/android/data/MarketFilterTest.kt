/*
 * Checks the query strings that MarketFilter and PigFilter build on ORIGIN. Full expected URLs are
 * compared, so both parameter order and the empty parameters count. Invalid combinations must
 * throw IllegalArgumentException from url().
 */
package com.dorvaren.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules market requests are built by: every filter field in order on the one origin, cursors only past the first page. */
class MarketFilterTest {
    /**
     * Shaped as "o10." plus 64 characters; the short "o10.ABC" below is refused.
     */
    private val cursor = "o10." + "a".repeat(64)

    @Test
    fun marketFiltersBuildTheirQueryOnTheOrigin() {
        val filter = MarketFilter("corn", "CN", region = "Shandong")
        // Unset fields still appear with empty values, after the defaults native cadence, 1y
        // period, zh and series 0.
        val query = "category=corn&country=CN&region=Shandong&variety=&basis=&cadence=native&period=1y&lang=zh&series=0"
        assertEquals("$ORIGIN/native/market-prices/?mode=list&$query&optionKind=all&precision=source-periods-v1", filter.url().toString())
        assertEquals("$ORIGIN/native/market-prices/?mode=list&$query&optionKind=all&precision=source-periods-v1&cursor=$cursor", filter.url(cursor).toString())
        // In options mode, with precision set to null, the URL drops precision and carries the
        // region option kind.
        assertEquals("$ORIGIN/native/market-prices/?mode=options&$query&optionKind=region", filter.copy(mode = "options", optionKind = "region", precision = null).url().toString())
    }

    @Test
    fun marketFiltersRefuseWhatTheServerCannotAnswer() {
        // A region option kind in the default list mode is refused.
        assertThrows(IllegalArgumentException::class.java) { MarketFilter(optionKind = "region").url() }
        assertThrows(IllegalArgumentException::class.java) { MarketFilter(cadence = "reported-period", precision = "source-weeks-v1").url() }
        assertThrows(IllegalArgumentException::class.java) { MarketFilter(region = "Shan dong").url() }
        // A cursor is only for pages past the first, so its shape is checked.
        assertThrows(IllegalArgumentException::class.java) { MarketFilter().url("o10.ABC") }
    }

    @Test
    fun pigFiltersBuildTheirQueryOnTheOrigin() {
        assertEquals("$ORIGIN/native/pig-prices/?mode=history&breed=all&region=CN&period=1m&cadence=daily&lang=zh",
            PigFilter("all", "CN", mode = "history").url().toString())
        // Default PigFilter values: stream mode, lean breed, empty region.
        assertEquals("$ORIGIN/native/pig-prices/?mode=stream&breed=lean&region=&period=1y&cadence=weekly&lang=en&cursor=$cursor",
            PigFilter(period = "1y", cadence = "weekly", lang = "en").url(cursor).toString())
        // Hebei is not an accepted pig region, unlike the CN region in the history query above.
        assertThrows(IllegalArgumentException::class.java) { PigFilter(region = "Hebei").url() }
    }
}
