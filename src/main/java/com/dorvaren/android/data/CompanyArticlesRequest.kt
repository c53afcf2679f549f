/*
 * Forwards kind, language, page, query and status unchanged to articles, same order.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.companyArticlesRequest(kind: String, lang: String, page: Int, query: String, status: String): CompanyArticlePage = articles(
    kind,
    lang,
    page,
    query,
    status
)
