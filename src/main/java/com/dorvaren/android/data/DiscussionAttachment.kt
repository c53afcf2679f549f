/*
 * Holds one discussion attachment's id, token, MIME type, size, URL and status.
 */
package com.dorvaren.android.data

data class DiscussionAttachment(
    val id: Long,
    val token: String,
    val mime: String,
    val bytes: Long,
    val url: String,
    val status: String,
)
