/*
 * Full view of one inquiry: its key, body, meta, contact details, state, message thread, reply
 * flag, option pair lists and attachments.
 */
package com.dorvaren.android.data

/**
 * Every field after meta has an empty or false default, so a record can be built from key, body
 * and meta alone.
 */
data class InquiryRecord(
    val key: InquiryKey,
    val body: String,
    val meta: String,
    val contactName: String = "",
    val email: String = "",
    val state: String = "",
    val messages: List<InquiryMessage> = emptyList(),
    val canReply: Boolean = false,
    val states: List<Pair<String, String>> = emptyList(),
    val assignees: List<Pair<String, String>> = emptyList(),
    val attachments: List<String> = emptyList()
)
