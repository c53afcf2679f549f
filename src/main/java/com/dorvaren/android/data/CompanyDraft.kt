/*
 * Describes an editable company section: only section and company are required, and every other
 * field defaults to zero or empty.
 */
package com.dorvaren.android.data

data class CompanyDraft(
    val section: String,
    val company: ManagedCompany?,
    val id: Long = 0,
    val version: Long = 0,
    val fingerprint: String = "",
    val contentLanguage: String = "",
    val canStart: Boolean = false,
    val actions: Set<String> = emptySet(),
    val fields: List<EditorField> = emptyList(),
)
