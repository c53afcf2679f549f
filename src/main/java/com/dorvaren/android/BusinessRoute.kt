/*
 * Immutable record of four route strings; equality and copy cover all fields.
 */
package com.dorvaren.android

data class BusinessRoute(
    val key: String,
    val kind: String,
    val url: String,
    val title: String
)
