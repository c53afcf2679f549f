/*
 * Holds one full price observation, whose delta and percent may be null.
 */
package com.dorvaren.android.data

import org.json.JSONObject

data class PriceRecord(
    val key: String,
    val id: Long,
    val date: String,
    val value: Double,
    val commodity: String,
    val variety: String,
    val country: String,
    val region: String,
    val currency: String,
    val unit: String,
    val cadence: String,
    val source: String,
    val sourceUrl: String,
    val delta: Double?,
    val percent: Double?,
    val conflict: Boolean,
    val metadata: String,
) {
    fun meta(): JSONObject = JSONObject(metadata)
    /**
     * Keeps only date, value, source link and metadata to yield a chart point.
     */
    fun point(): PricePoint = PricePoint(date, value, sourceUrl, metadata)
}
