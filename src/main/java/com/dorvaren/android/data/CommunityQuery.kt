/*
 * Builds the community endpoint URL from a set of options, checking every option first, so url()
 * throws IllegalArgumentException before any parameter is added if one fails.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

data class CommunityQuery(
    val op: String = "feed",
    val language: String = "zh",
    val tab: String = "recommend",
    val category: String = "all",
    val id: Long = 0,
    val root: Long = 0,
    val cursor: String = "",
    val query: String = "",
    val posts: String = language
) {
    fun url(): HttpUrl {
        require(op in setOf("feed", "post", "thread", "circles"))
        require(language in setOf("zh", "en"))
        require(tab in CommunityContracts.tabs)
        require(category == "all" || category in CommunityContracts.categories)
        require(posts in setOf("all", "zh", "en"))
        // The cursor may hold only letters, digits, underscore, dot, percent and hyphen, up to
        // 8000 characters, and an empty cursor passes.
        require(query.length <= 80 && cursor.length <= 8000 && Regex("[A-Za-z0-9_.%\\-]*").matches(cursor))
        require(id in 0..999_999_999_999_999L && root in 0..999_999_999_999_999L)
        // The ids needed depend on op: "thread" with id 5 and root 0 fails, while "feed" needs
        // both ids zero.
        require(
            when (op) {
                "post" -> id > 0 && root == 0L
                "thread" -> id > 0 && root > 0
                else -> id == 0L && root == 0L
            }
        )
        // Every parameter is sent, even an empty cursor or query, along with a fixed
        // circles_version of 2.
        return "$ORIGIN/native/community/".toHttpUrl().newBuilder()
            .addQueryParameter("op", op)
            .addQueryParameter("lang", language)
            .addQueryParameter("tab", tab)
            .addQueryParameter("category", category)
            .addQueryParameter("id", id.toString())
            .addQueryParameter("root", root.toString())
            .addQueryParameter("cursor", cursor)
            .addQueryParameter("query", query)
            .addQueryParameter("posts", posts)
            .addQueryParameter("circles_version", "2")
            .build()
    }
}
