/*
 * List summary of one inquiry: its key, body text and meta string.
 */
package com.dorvaren.android.data

data class InquiryRow(val key: InquiryKey, val body: String, val meta: String)
