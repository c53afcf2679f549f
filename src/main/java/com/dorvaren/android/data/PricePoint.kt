/*
 * Holds one dated chart value; meta() parses its metadata text, which defaults to an empty JSON
 * object.
 */
package com.dorvaren.android.data

import org.json.JSONObject

data class PricePoint(
    val date: String,
    val value: Double,
    val sourceUrl: String,
    val metadata: String = "{}",
) {
    fun meta(): JSONObject = JSONObject(metadata)
}
