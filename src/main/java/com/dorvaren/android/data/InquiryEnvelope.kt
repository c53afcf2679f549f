/*
 * Holds the checked form state, CSRF token, key and post path.
 */
package com.dorvaren.android.data

data class InquiryEnvelope(
    val state: InquiryFormState,
    val csrf: String,
    val key: String,
    val postPath: String,
)
