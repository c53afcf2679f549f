/*
 * Groups one page of inquiry rows with its total, page and pages counts as an immutable value.
 */
package com.dorvaren.android.data

data class InquiryInbox(
    val rows: List<InquiryRow>,
    val total: Int,
    val page: Int,
    val pages: Int,
)
