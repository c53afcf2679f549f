/*
 * Holds one page of price rows and chart points; cursor and hasMore drive fetching the next page,
 * and conflicts defaults to empty.
 */
package com.dorvaren.android.data

data class PricePage(
    val rows: List<PriceRecord>,
    val points: List<PricePoint>,
    val cursor: String,
    val hasMore: Boolean,
    val snapshot: Long,
    val chartSeries: String,
    val from: String,
    val asOf: String,
    val frequency: String,
    val coverage: String,
    val identity: String?,
    val conflicts: List<String> = emptyList(),
)
