/*
 * Immutable record of one community comment, linking to its parent and root comments and holding a
 * preview list of nested replies.
 */
package com.dorvaren.android.data

/**
 * The last two fields have defaults, so callers may leave them out.
 */
data class CommunityComment(
    val id: Long,
    val parentId: Long,
    val rootId: Long,
    val depth: Int,
    val authorId: Long,
    val author: String,
    val avatar: String,
    val date: String,
    val body: String,
    val replyTo: String,
    val likes: Long,
    val liked: Boolean,
    val canReply: Boolean,
    val replies: Long,
    val preview: List<CommunityComment>,
    val aiKind: String = "",
    val needsHuman: Boolean = false,
)
