/*
 * Immutable inquiry form state; the defaults describe an unsent, unlocked, unblocked form with
 * receipt 0.
 */
package com.dorvaren.android.data

data class InquiryFormState(
    val target: InquiryTarget,
    val guest: Boolean,
    val allowsKh: Boolean,
    val locked: Boolean = false,
    val blocked: Boolean = false,
    val sent: Boolean = false,
    val receipt: Long = 0L,
)
