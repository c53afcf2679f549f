/*
 * Immutable bundle of one author, reaction state, comment list and sign-in and comment flags.
 */
package com.dorvaren.android.data

/**
 * commentCount is its own field and nothing here ties it to comments.size.
 */
data class ReaderContext(
    val author: ReaderAuthor,
    val likes: Long,
    val liked: Boolean,
    val disliked: Boolean,
    val comments: List<ReaderComment>,
    val commentCount: Long,
    val commentsOpen: Boolean,
    val signedIn: Boolean,
)
