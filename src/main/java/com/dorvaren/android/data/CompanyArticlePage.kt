/*
 * Holds one page of company article rows with page numbers, a summary and two flags; canBatch
 * defaults to false.
 */
package com.dorvaren.android.data

data class CompanyArticlePage(
    val company: ManagedCompany,
    val rows: List<CompanyArticleRow>,
    val page: Int,
    val pages: Int,
    val summary: String,
    val canCreate: Boolean,
    val canBatch: Boolean = false
)
