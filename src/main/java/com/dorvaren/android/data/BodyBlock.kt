/*
 * Holds one block of article body content; every field has a default, and kind defaults to "text".
 */
package com.dorvaren.android.data

data class BodyBlock(
    val text: String = "",
    val image: String = "",
    val heading: Boolean = false,
    val kind: String = "text",
    val media: String = "",
    val cells: List<String> = emptyList(),
)
