/*
 * Holds one immutable snapshot of management data: optional company, site, article page and form,
 * plus flags, text, paging, progress and selection.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CompanyArticleForm
import com.dorvaren.android.data.CompanyArticlePage
import com.dorvaren.android.data.CompanyDraft
import com.dorvaren.android.data.ManagedArticleFile
import com.dorvaren.android.data.WebsiteDraft

/**
 * Every property has a default, so ManageState() starts at page 1 with nothing busy and allowed
 * left null rather than false.
 */
data class ManageState(
    val company: CompanyDraft? = null,
    val site: WebsiteDraft? = null,
    val articles: CompanyArticlePage? = null,
    val article: CompanyArticleForm? = null,
    val allowed: Boolean? = null,
    val message: String = "",
    val input: String = "",
    val query: String = "",
    val status: String = "",
    val page: Int = 1,
    val busy: Boolean = false,
    val writing: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val needsRefresh: Boolean = false,
    val finished: Boolean = false,
    val files: List<ManagedArticleFile> = emptyList(),
    val progress: Int = 0,
    val selected: Set<Long> = emptySet(),
    val orders: Map<Long, String> = emptyMap()
)
