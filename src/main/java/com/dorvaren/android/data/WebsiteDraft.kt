/*
 * Groups a company's website version, editor fields, publish flag and revisions.
 */
package com.dorvaren.android.data

data class WebsiteDraft(
    val company: ManagedCompany,
    val version: Long,
    val fields: List<EditorField>,
    val canPublish: Boolean,
    val revisions: List<WebsiteRevision> = emptyList(),
)
