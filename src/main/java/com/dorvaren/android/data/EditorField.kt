/*
 * Describes one editable form field as an immutable value, with defaults for every property except
 * name and label.
 */
package com.dorvaren.android.data

data class EditorField(
    val name: String,
    val label: String,
    val value: String = "",
    val max: Int = 1000,
    val min: Int = 0,
    val required: Boolean = false,
    val multiline: Boolean = false,
    val options: List<Pair<String, String>> = emptyList(),
    val type: String = "text",
    val wireValue: String? = null,
    val originalWireValue: String? = null,
)
