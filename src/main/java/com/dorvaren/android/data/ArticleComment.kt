/*
 * Value holding one article comment's fields; aiGenerated defaults to false when omitted.
 */
package com.dorvaren.android.data

data class ArticleComment(
    val id: Long,
    val depth: Int,
    val author: String,
    val body: String,
    val date: String,
    val likes: Long,
    val canReply: Boolean,
    val aiGenerated: Boolean = false,
)
