/*
 * Forwards kind, id and language unchanged to the client's article call.
 */
package com.dorvaren.android.data

suspend fun ManagementClient.companyArticleRequest(kind: String, id: Long, lang: String): CompanyArticleForm = article(
    kind,
    id,
    lang
)
