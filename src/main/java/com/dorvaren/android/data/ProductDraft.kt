/*
 * Holds one editor draft as an immutable value; because every property has a default,
 * ProductDraft() is an empty draft on page 1, in language "zh", with every permission flag false.
 */
package com.dorvaren.android.data

data class ProductDraft(
    val id: Long = 0, val version: Long = 0, val creationKey: String = "",
    val canCreate: Boolean = false, val editable: Boolean = false,
    val canPublish: Boolean = false, val canSubmitPrivate: Boolean = false,
    val personal: Boolean = false, val status: String = "",
    val language: String = "zh", val page: Int = 1, val previous: Int = 0,
    val next: Int = 0, val items: List<Pair<Long, String>> = emptyList(),
    val fields: List<EditorField> = emptyList(), val policy: String = "",
    val translations: String = ""
)
