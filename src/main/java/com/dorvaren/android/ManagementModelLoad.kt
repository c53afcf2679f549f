/*
 * Fetches the data for a management route according to its feature and stores it in the state
 * under the given generation and key, clearing needsRefresh. The company, website and article
 * branches also record the loaded value in baseline under the key. The list and buying branches do
 * not. A feature with no matching branch loads and updates nothing.
 */
package com.dorvaren.android

import com.dorvaren.android.data.ManagementConflict

internal suspend fun ManagementModel.loadRoute(route: ManageRoute, app: AppModel, old: ManageState, g: Int, key: String, uid: Int) {
    when (route.feature) {
        "company", "introduction" -> {
            // The "company" feature requests the "profile" draft.
            val kind = if (route.feature == "introduction") "introduction" else "profile"
            val draft = app.companyDraft(kind, uid)
            update(g, key) { baseline[key] = draft; it.copy(company = draft, needsRefresh = false) }
        }
        "website" -> {
            val draft = app.websiteDraft(uid)
            update(g, key) { baseline[key] = draft; it.copy(site = draft, needsRefresh = false) }
        }
        "articles", "news", "knowledge" -> {
            // "news" and "knowledge" use the feature itself as the kind, while "articles" takes
            // route.kind.
            val kind = if (route.feature in setOf("news", "knowledge")) route.feature else route.kind
            // Page, query and status come from the previous state, so a reload keeps the current
            // filter. The page is then taken from the result.
            val articles = app.companyArticles(kind, old.page, old.query, old.status, uid)
            update(g, key) {
                // Selection and order edits are reset on every reload of the list.
                it.copy(articles = articles, page = articles.page, needsRefresh = false,
                    selected = emptySet(), orders = emptyMap())
            }
        }
        "article" -> {
            val form = app.companyArticle(route.kind, route.id, uid)
            // The loaded article must belong to the company of the route
            if (form.company.id != route.companyId) throw ManagementConflict()
            update(g, key) {
                baseline[key] = form
                // Attached files are emptied and progress starts at 0 for each loaded article.
                it.copy(article = form, needsRefresh = false, files = emptyList(), progress = 0)
            }
        }
        "buying" -> {
            val supported = app.canRespond(route.id, uid)
            update(g, key) { it.copy(allowed = supported, needsRefresh = false) }
        }
    }
}
