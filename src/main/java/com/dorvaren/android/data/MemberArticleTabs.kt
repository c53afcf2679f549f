/*
 * Checks article-tab keys before building a member query, and tells whether a URL opens as an
 * article.
 */
package com.dorvaren.android.data

object MemberArticleTabs {
    val keys = listOf("history", "like", "favorite", "commented")
    fun query(key: String, language: String, cursor: String = "") = keys.contains(key).let {
        require(it); MemberQuery(key, language, "articles", cursor = cursor)
    }
    /**
     * Any exception thrown while resolving the URL gives false.
     */
    fun articleUrl(url: String) = runCatching {
        val r = MemberContentRoutes.resolve(url, "")
        r.kind == "article" || r.kind == "learning" && LearningContracts.identity(url).kind == "article"
    }.getOrDefault(false)
}
