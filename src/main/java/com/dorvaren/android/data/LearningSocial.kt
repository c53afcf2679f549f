/*
 * Immutable snapshot of flags, counts and comments, with a cursor and a hasMore flag; submitted,
 * publication and commentId default to false, empty and zero.
 */
package com.dorvaren.android.data

data class LearningSocial(
    val signedIn: Boolean,
    val liked: Boolean,
    val saved: Boolean,
    val likes: Long,
    val comments: Long,
    val items: List<LearningComment>,
    val cursor: String,
    val hasMore: Boolean,
    val submitted: Boolean = false,
    val publication: String = "",
    val commentId: Long = 0,
)
