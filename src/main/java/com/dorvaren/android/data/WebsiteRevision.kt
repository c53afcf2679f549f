/*
 * Pairs a website revision id with its time, kept as text.
 */
package com.dorvaren.android.data

data class WebsiteRevision(
    val id: Long,
    val time: String,
)
