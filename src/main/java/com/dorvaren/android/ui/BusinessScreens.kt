/*
 * Draws the sourcing detail screens for a product, a company site and a company's product
 * catalogue, each from a BusinessRoute whose key indexes SourcingModel's products, companies,
 * catalogues, busy and errors maps. Each screen calls LoadOnce with whether its data is already
 * cached, shows a loading line or an unavailable notice through routeStatus, then lays out the
 * data as LazyColumn items. Navigation is handed to the model through push, companySection, back,
 * moreArticles and catalogueFilter, so the route stack lives there, while per-screen UI state such
 * as the menu, queries and the selected media is keyed on route.key and starts afresh for another
 * route.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.BusinessRoute
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.BusinessMedia
import com.dorvaren.android.data.BusinessUrls
import com.dorvaren.android.data.CompanyLink
import com.dorvaren.android.data.CompanyUrls
import com.dorvaren.android.data.FeedItem
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * These one-line helpers read or write a screen's MutableState, so lambdas built outside the
 * composable can change it.
 */
internal fun setCompanyMenuOpen(menu: MutableState<Boolean>, open: Boolean) { menu.value = open }
/**
 * Clears the selected link first, then asks the model for the link's URL as the "about" section.
 */
internal fun companyLinkClick(model: SourcingModel, link: CompanyLink, menu: MutableState<CompanyLink?>): () -> Unit =
    { menu.value = null; model.companySection("about", link.url) }
internal fun companyScreenQuery(query: MutableState<String>) = query.value
internal fun setCompanyScreenQuery(query: MutableState<String>, value: String) { query.value = value }
internal fun catalogueQuery(query: MutableState<String>) = query.value
internal fun catalogueCategory(category: MutableState<String>) = category.value
internal fun setCatalogueCategory(category: MutableState<String>, key: String) { category.value = key }
internal fun setCatalogueFilter(filter: MutableState<Boolean>, open: Boolean) { filter.value = open }

/**
 * Loading line, or the unavailable notice with its retry, while a route has no data.
 */
private fun LazyListScope.routeStatus(model: SourcingModel, route: BusinessRoute, zh: Boolean, loaded: Boolean) {
    // The loading line appears whenever the route is busy, even with data already shown, e.g.
    // while more articles load.
    if (model.busy[route.key] == true) item { LoadingLine() }
    val error = model.errors[route.key]
    // The notice appears only when there is no data; a non-numeric error string becomes 0.
    if (error != null && !loaded) item { UnavailableItem(zh, error.toIntOrNull() ?: 0, model)(this) }
}

private fun LazyListScope.productGrid(model: SourcingModel, items: List<FeedItem>, zh: Boolean) {
    // chunked(2) pairs the items into rows, e.g. 5 items give rows of 2, 2 and 1.
    items(items.chunked(2)) { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { item -> Column(Modifier.weight(1f)) { ProductCard(item, zh, PushProductAction(model, item)) } }
            // An odd last row gets an empty weighted column, so its single card keeps half the
            // width instead of stretching.
            if (row.size < 2) Column(Modifier.weight(1f)) {}
        }
    }
}

@Composable
internal fun ProductScreen(app: AppModel, model: SourcingModel, route: BusinessRoute, zh: Boolean) {
    // Null until the model holds this route's product, which also decides LoadOnce's cached flag
    // below.
    val value = model.products[route.key]
    // Keyed on route.key, so an open image or video is dropped when the screen shows another
    // product.
    val media = remember(route.key) { mutableStateOf<BusinessMedia?>(null) }
    val context = LocalContext.current
    LoadOnce(model, route, value != null)
    Column(Modifier.fillMaxSize()) {
        // Shows the route's title until the product's own title is loaded.
        SourcingTopBar(zh, value?.title ?: route.title, model::back)
        LazyColumn(Modifier.weight(1f).testTag("product_detail"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            routeStatus(model, route, zh, value != null)
            if (value != null) {
                item { ProductTitleItem(value, zh)(this) }
                if (value.cover.isNotEmpty()) item { ProductPhoto(BusinessUrls.displayImage(value.cover), value.title, zh, Modifier.fillMaxWidth().height(240.dp)) }
                if (value.companyUrl.isNotEmpty()) item { CompanyButtonItem(model, value, zh)(this) }
                item { MediaSectionItem(zh, value, model, route)(this) }
                // Every gallery entry other than a document becomes a button that opens
                // MediaPanel; documents are listed separately below.
                items(value.gallery.filter { it.kind != "document" }) { item ->
                    TextButton(SelectMediaAction(item, media), Modifier.heightIn(min = 48.dp).testTag("product_media")) {
                        // An untitled entry is labelled by kind: "video" gets play, any other kind
                        // gets view image.
                        Text(item.title.ifEmpty { word(zh, if (item.kind == "video") "播放视频" else "查看图片", if (item.kind == "video") "Play video" else "View image") })
                    }
                }
                val documents = value.gallery.filter { it.kind == "document" }
                if (documents.isNotEmpty()) item { PublishedDocumentsHeader(zh)(this) }
                items(documents) { document ->
                    val failed = remember(document.url) { mutableStateOf(false) }
                    TextButton(OpenDocumentAction(this, context, document, failed), Modifier.heightIn(min = 48.dp)) { DocumentButtonLabel(document, zh)(this) }
                }
                item { ProductSpecsItem(zh, value)(this) }
                items(value.specifications) { spec -> ProductCard(spec, zh, OpenProductAction(model, spec)) }
                items(value.fields.size) { FieldItem(value.fields)(this, it) }
                // The no-description item shows only when there are neither body blocks nor
                // sections.
                if (value.blocks.isEmpty() && value.sections.isEmpty()) item { NoDescriptionItem(zh)(this) }
                items(value.blocks.size) { BusinessBlockItem(value.blocks)(this, it) }
                // Each section adds its title, then its blocks, then its fields, in that order.
                value.sections.forEach { section ->
                    item { Text(section.title, style = Tokens.title) }
                    items(section.blocks.size) { CompanyBodyBlockItem(section.blocks)(this, it) }
                    items(section.fields.size) { FieldItem(section.fields)(this, it) }
                }
            }
        }
        // The action bar's callback pushes the company's contact section and does nothing when the
        // product names no company.
        if (value != null) ProductActions(app, value) {
            if (value.companyUrl.isNotEmpty()) model.push("company", CompanyUrls.section(value.companyUrl, "contact"))
        }
    }
    // Drawn after the column so the panel sits above it; closing clears the selection.
    media.value?.let { MediaPanel(it, zh) { media.value = null } }
}

@Composable
internal fun CompanyScreen(app: AppModel, model: SourcingModel, route: BusinessRoute, zh: Boolean) {
    val page = model.companies[route.key]
    // The menu open state is saved per route.
    val menu = rememberSaveable(route.key) { mutableStateOf(false) }
    // Starts from the route URL's q parameter; runCatching turns a URL that toHttpUrl cannot parse
    // into an empty query.
    val query = rememberSaveable(route.key) { mutableStateOf(runCatching { route.url.toHttpUrl().queryParameter("q") }.getOrNull().orEmpty()) }
    val about = remember(route.key) { mutableStateOf<CompanyLink?>(null) }
    // Read by index alongside CompanyUrls.sections in CompanyMenuItem.
    val labels = if (zh) listOf("首页", "公司介绍", "产品", "技术文章", "新闻", "询盘", "联系方式")
        else listOf("Home", "About", "Products", "Knowledge", "News", "Inquiry", "Contact")
    LoadOnce(model, route, page != null)
    Column(Modifier.fillMaxSize()) {
        SourcingTopBar(zh, page?.name ?: route.title, model::back) {
            TextButton({ setCompanyMenuOpen(menu, !menu.value) }, Modifier.heightIn(min = 48.dp).testTag("company_menu")) { Text(word(zh, "菜单", "Menu")) }
        }
        LazyColumn(Modifier.weight(1f).testTag("company_page"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With the menu open, the list holds only the section entries and the page's about
            // links, then returns before any page content.
            if (menu.value) {
                items(CompanyUrls.sections.size) { index -> CompanyMenuItem(index, CompanyUrls.sections, labels, model, menu) }
                page?.about?.forEach { link -> item { BusinessChoice(link.title, "company_menu_about", AboutLinkMenuAction(model, link, menu)) } }
                return@LazyColumn
            }
            routeStatus(model, route, zh, page != null)
            // Without a page only the status items remain; return@LazyColumn stops adding items.
            if (page == null) return@LazyColumn
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (page.summary.isNotEmpty()) Text(page.summary, style = Tokens.body)
                    if (page.facts.isNotEmpty()) Text(page.facts.joinToString(" · "), style = Tokens.metadata)
                }
            }
            if (page.title.isNotEmpty()) item { CompanyTitleText(page) }
            // The inquiry entry appears only on URLs ending in "/inquiry/", and uses the page's
            // home and name.
            if (route.url.endsWith("/inquiry/")) item { InquiryLaunch(app, page.home, page.name) }
            // The search box appears when "/news/" or "/knowledge/" occurs anywhere in the route
            // URL.
            if (Regex("/(news|knowledge)/").containsMatchIn(route.url)) item { CompanySearchItem(route, query, zh, model, page) }
            page.modules.forEach { module ->
                item { Text(module.title, style = Tokens.title) }
                // The "products" module is laid out as the two-column grid; every other module as
                // feed items.
                if (module.key == "products") productGrid(model, module.items, zh)
                else items(module.items.size) { CompanyFeedItemContent(module.items, app)(this, it) }
                items(module.blocks.size) { CompanyBodyBlockItem(module.blocks)(this, it) }
                if (module.url.isNotEmpty()) item { BusinessChoice(word(zh, "查看更多", "See more"), "company_module_${module.key}") { model.companySection(module.key, module.url) } }
            }
            items(page.blocks.size) { CompanyBodyBlockItem(page.blocks)(this, it) }
            items(page.contacts.size) { FieldItem(page.contacts)(this, it) }
            // A negative total hides the count; zero shows "0 articles".
            if (page.total >= 0) item { Text(word(zh, "共 ${page.total} 篇", "${page.total} articles"), style = Tokens.metadata) }
            items(page.articles.size) { CompanyFeedItemContent(page.articles, app)(this, it) }
            if (page.next.isNotEmpty()) item {
                // The More button is disabled while the route is busy, so a second page request
                // cannot start during the first.
                TextButton(model::moreArticles, Modifier.testTag("company_more"), model.busy[route.key] != true) { LoadMoreLabel(zh) }
            }
            if (page.about.isNotEmpty()) item { Text(word(zh, "更多页面", "More pages"), style = Tokens.title) }
            items(page.about.size) { CompanyLinkItem(page.about, model, about)(this, it) }
        }
    }
}

@Composable
internal fun CatalogueScreen(model: SourcingModel, route: BusinessRoute, zh: Boolean) {
    val page = model.catalogues[route.key]
    // Starting query and category come from the route URL; the category defaults to "0" when the
    // URL has no category_id.
    val query = rememberSaveable(route.key) { mutableStateOf(route.url.toHttpUrl().queryParameter("q").orEmpty()) }
    val category = rememberSaveable(route.key) { mutableStateOf(route.url.toHttpUrl().queryParameter("category_id") ?: "0") }
    val filter = rememberSaveable(route.key) { mutableStateOf(false) }
    LoadOnce(model, route, page != null)
    Column(Modifier.fillMaxSize()) {
        SourcingTopBar(zh, page?.companyName ?: route.title, model::back) {
            // The top-bar button shows the selected category's label, or the generic word when no
            // category has that key or the page is not loaded.
            val chosen = page?.categories?.firstOrNull { it.key == catalogueCategory(category) }?.label
            BusinessChoice(chosen ?: word(zh, "分类", "Category"), "catalogue_filter") { setCatalogueFilter(filter, !filter.value) }
        }
        Search(
            catalogueQuery(query), { query.value = it }, word(zh, "搜索企业产品", "Search company products"),
            Modifier.fillMaxWidth().padding(horizontal = 12.dp), "catalogue_search",
        ) { model.catalogueFilter(catalogueQuery(query), catalogueCategory(category)) }
        LazyColumn(Modifier.weight(1f).testTag("catalogue"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With the filter open and a page loaded, the category choices replace the product
            // list.
            if (filter.value && page != null) {
                item { CompanyCatalogueAllChoice(zh, category, model, query, filter)(this) }
                items(page.categories.size) { CatalogueItemContent(page.categories, category, model, query, filter)(this, it) }
                return@LazyColumn
            }
            routeStatus(model, route, zh, page != null)
            if (page == null) return@LazyColumn
            if (page.total >= 0) item { Text(word(zh, "共 ${page.total} 个产品", "${page.total} products"), style = Tokens.metadata) }
            if (page.items.isEmpty()) item { Text(word(zh, "暂无匹配产品", "No matching products"), style = Tokens.body) }
            // Only the first productVisible items are shown.
            productGrid(model, page.items.take(model.productVisible), zh)
            // More appears while items remain hidden locally or the server has a next page, e.g.
            // 30 loaded items with productVisible 20.
            if (model.productVisible < page.items.size || page.next.isNotEmpty()) item { CompanyCatalogueMoreButton(model, route, zh)(this) }
        }
    }
}
