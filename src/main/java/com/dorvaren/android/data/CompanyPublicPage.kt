/*
 * Immutable snapshot of a company's public page: identity, links, modules, optional body, articles
 * and contacts, with paging where page and pages default to 1 and total to -1.
 */
package com.dorvaren.android.data

data class CompanyPublicPage(val home: String, val name: String, val logo: String,
    val summary: String, val facts: List<String>, val about: List<CompanyLink>,
    val modules: List<CompanyModule>, val title: String = "", val blocks: List<BodyBlock> = emptyList(),
    val articles: List<FeedItem> = emptyList(), val contacts: List<BusinessField> = emptyList(),
    val next: String = "", val page: Int = 1, val pages: Int = 1, val total: Int = -1)
