/*
 * Pairs an ArticleSocial value with a csrf token string.
 */
package com.dorvaren.android.data

data class ArticleEnvelope(val social: ArticleSocial, val csrf: String)
