/*
 * Groups a managed company, kind, id, fingerprint and editor fields into one value.
 */
package com.dorvaren.android.data

data class CompanyArticleForm(
    val company: ManagedCompany,
    val kind: String,
    val id: Long,
    val fingerprint: String,
    val fields: List<EditorField>
)
