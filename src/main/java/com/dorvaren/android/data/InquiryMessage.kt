/*
 * Holds one inquiry thread message as a meta string and body text.
 */
package com.dorvaren.android.data

data class InquiryMessage(val meta: String, val body: String)
