/*
 * Immutable post record with no field defaults; comments here is a count, unlike
 * CommunityPage.comments, which is a list.
 */
package com.dorvaren.android.data

data class CommunityPost(
    val id: Long,
    val title: String,
    val body: String,
    val language: String,
    val sourceName: String,
    val date: String,
    val category: String,
    val url: String,
    val author: CommunityAuthor,
    val media: List<CommunityMedia>,
    val likes: Long,
    val liked: Boolean,
    val comments: Long,
    val commentsOpen: Boolean
)
