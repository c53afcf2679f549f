/*
 * Carries an InquiryRecord together with a map of named string tokens.
 */
package com.dorvaren.android.data

data class MailboxEnvelope(val record: InquiryRecord, val tokens: Map<String, String>)
