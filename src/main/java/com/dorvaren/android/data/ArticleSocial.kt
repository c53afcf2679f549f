/*
 * Holds an article's social state (likes, hearts, views, comments), defaulting to unavailable,
 * zero counts and no comments.
 */
package com.dorvaren.android.data

data class ArticleSocial(val available: Boolean = false, val kind: String = "", val id: Long = 0, val commentsOpen: Boolean = false, val canReport: Boolean = false, val liked: Boolean = false, val hearts: Long = 0, val manualLikes: Long = 0, val viewHearts: Long = 0, val validViews: Long = 0, val comments: List<ArticleComment> = emptyList())
