/*
 * Immutable value holding an article's title, meta text and body blocks.
 */
package com.dorvaren.android.data

data class Article(
    val title: String,
    val meta: String,
    val blocks: List<BodyBlock>,
)
