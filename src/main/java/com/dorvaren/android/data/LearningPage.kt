/*
 * Bundles a list of items, a list of category links and a next string.
 */
package com.dorvaren.android.data

data class LearningPage(
    val items: List<LearningItem>,
    val categories: List<LearningLink>,
    val next: String,
)
