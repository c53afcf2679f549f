/*
 * Immutable value grouping an author's key, name, avatar, bio, publish time and follow flag.
 */
package com.dorvaren.android.data

data class ReaderAuthor(
    val key: String,
    val name: String,
    val avatar: String,
    val bio: String,
    val publishedAt: Long,
    val following: Boolean,
)
