/*
 * Immutable comment record carrying parent id, depth, author fields, body, likes, images and
 * flags.
 */
package com.dorvaren.android.data

/**
 * Every field is val, so changing liked takes copy(); omitted, it defaults to false.
 */
data class ReaderComment(
    val id: Long,
    val parent: Long,
    val depth: Int,
    val authorId: Long,
    val author: String,
    val avatar: String,
    val body: String,
    val createdAt: Long,
    val likes: Long,
    val images: List<String>,
    val aiGenerated: Boolean,
    val liked: Boolean = false,
)
