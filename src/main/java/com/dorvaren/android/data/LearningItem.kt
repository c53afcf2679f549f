/*
 * Immutable learning entry; summary, category, date and image default to empty strings when
 * omitted.
 */
package com.dorvaren.android.data

data class LearningItem(
    val title: String,
    val url: String,
    val kind: String,
    val id: Long,
    val summary: String = "",
    val category: String = "",
    val date: String = "",
    val image: String = "",
)
