/*
 * Validates a member query and renders it as the relative path and query string of the native
 * member endpoint.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl

data class MemberQuery(
    val op: String,
    val language: String = "zh",
    val query: String = "",
    val peer: Long = 0L,
    val cursor: String = ""
) {
    fun path(): String {
        require(op in MemberContracts.operations)
        require(language in setOf("zh", "en"))
        require(query.length <= 100)
        require(peer >= 0)
        require(cursor.length <= 4_096)
        // A non-empty cursor must be hex, a dot, then 64 hex characters.
        require(cursor.isEmpty() || cursor.matches(Regex("[a-f0-9]+\\.[a-f0-9]{64}")))
        // Only the path and query of this URL are returned, so the host is a placeholder.
        val address = "$ORIGIN/native/member/".toHttpUrl().newBuilder()
            .addQueryParameter("op", op)
            .addQueryParameter("q", query)
            .addQueryParameter("peer", peer.toString())
            .addQueryParameter("cursor", cursor)
            .addQueryParameter("url", "")
        // Only favorite and like add learning=1, placed before lang.
        if (op in setOf("favorite", "like")) address.addQueryParameter("learning", "1")
        val url = address.addQueryParameter("lang", language).build()
        // Every parameter is always added, so op=like with defaults gives
        // /native/member/?op=like&q=&peer=0&cursor=&url=&learning=1&lang=zh.
        return "${url.encodedPath}?${url.encodedQuery}"
    }
}
