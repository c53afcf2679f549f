/*
 * Holds one article entry of a company listing; fingerprint defaults to empty and order to zero.
 */
package com.dorvaren.android.data

data class CompanyArticleRow(
    val id: Long,
    val title: String,
    val category: String,
    val status: String,
    val updated: String,
    val url: String,
    val editable: Boolean,
    val fingerprint: String = "",
    val order: Int = 0,
)
