/*
 * Shows a full-width search field bound to the shared query state, with a Chinese or English
 * placeholder picked by zh. Submitting a search opens either the knowledge or the news section,
 * building its URL from the page home, that section and the query text.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dorvaren.android.BusinessRoute
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.CompanyPublicPage
import com.dorvaren.android.data.CompanyUrls

@Composable
internal fun LazyItemScope.CompanySearchItem(
    route: BusinessRoute,
    query: MutableState<String>,
    zh: Boolean,
    model: SourcingModel,
    page: CompanyPublicPage,
) {
    // Knowledge routes search the knowledge section, all others search news.
    val target = if ("/knowledge/" in route.url) "knowledge" else "news"
    // The query is read again inside onSearch, so the search uses the text present at submit time
    // rather than at composition.
    Search(
        query = companyScreenQuery(query),
        onQueryChange = { setCompanyScreenQuery(query, it) },
        placeholder = word(zh, "搜索企业内容", "Search company content"),
        modifier = Modifier.fillMaxWidth(),
        tag = "company_search",
        onSearch = {
            model.companySection(
                target,
                CompanyUrls.section(page.home, target, companyScreenQuery(query)),
            )
        },
    )
}
