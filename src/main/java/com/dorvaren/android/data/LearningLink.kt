/*
 * Immutable pair of a display title and a url, compared by both fields.
 */
package com.dorvaren.android.data

data class LearningLink(
    val title: String,
    val url: String,
)
