/*
 * Immutable value holding a discussion post's draft, attachments, upload fields, and submission
 * and review outcome; every field has a default, so a no-argument instance starts empty.
 */
package com.dorvaren.android.data

data class DiscussionResult(
    val draft: DiscussionDraft? = null,
    val media: List<DiscussionAttachment> = emptyList(),
    val upload: String = "",
    val ready: Boolean = false,
    val partBytes: Int = 8 * 1024 * 1024,
    val part: DiscussionPart? = null,
    val submitted: Boolean = false,
    val postId: Long = 0L,
    val publication: String = "",
    val duplicate: Boolean = false,
    val reviewRejected: Boolean = false,
    val reviewReasons: List<String> = emptyList(),
)
