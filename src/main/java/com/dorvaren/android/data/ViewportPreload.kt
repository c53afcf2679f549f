/*
 * Maps a visible row span to a capped range of item indices that covers the visible rows plus an
 * equal span of rows below them.
 */
package com.dorvaren.android.data

import kotlin.ranges.IntRange

object ViewportPreload {
    const val maximumItems = 32

    fun indices(
        total: Int,
        firstRow: Int,
        lastRow: Int,
        headers: Int = 0,
        columns: Int = 1,
    ): IntRange {
        require(columns > 0)
        require(headers >= 0)
        if (total <= 0 || lastRow < firstRow) return IntRange.EMPTY
        val firstItem = (firstRow - headers).coerceAtLeast(0)
        val lastItem = (lastRow - headers).coerceAtLeast(firstItem)
        val rowCount = lastItem - firstItem + 1
        val start = (firstItem * columns).coerceAtMost(total)
        // Example: total 100, rows 2..5, headers 1 and columns 2 give items 1..4 and rowCount 4,
        // so start is 2, end is 18 and the range is 2 until 18.
        val end = ((lastItem + 1 + rowCount) * columns).coerceAtMost(start + maximumItems).coerceAtMost(total)
        return start until end
    }
}
