/*
 * Delegates unchanged to the client's read call for the given URL.
 */
package com.dorvaren.android.data

suspend fun ArticleSocialClient.articleSocialRequest(url: String): ArticleSocial = read(url)
