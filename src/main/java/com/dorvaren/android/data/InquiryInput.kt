/*
 * Immutable inquiry entries; every field defaults to empty or false, so a no-argument instance is
 * a blank form.
 */
package com.dorvaren.android.data

data class InquiryInput(
    val body: String = "",
    val name: String = "",
    val email: String = "",
    val consent: Boolean = false,
    val khConsent: Boolean = false,
)
