/*
 * Turns company showroom HTML into structured models with Jsoup. `catalogue` builds a
 * CompanyCatalogue from a product listing, and `page` builds a CompanyPublicPage from a home,
 * profile, contact, news/knowledge or inquiry page. Both check the expected markup with `require`
 * or explicit throws, so a page with the wrong structure raises an exception instead of returning
 * partial data. They share three helpers: `item` turns a card into a FeedItem only when its link
 * passes the URL pattern checks, `pagePosition` reads the pager text, and each "Next" link is
 * passed through `BusinessUrls.checkNext` against the current URL.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object CompanyContracts {
    /**
     * A missing element gives an empty string, so the later emptiness and blank checks treat an
     * absent node the same as an empty one.
     */
    private fun text(n: Element?): String = n?.text().orEmpty()

    /**
     * Any exception from `BusinessUrls.safe` becomes an empty string, which fails the `isNotEmpty`
     * check in `item` and never equals `home` in the navigation checks.
     */
    private fun safe(raw: String) = runCatching { BusinessUrls.safe(raw) }.getOrDefault("")

    /**
     * Text such as "3 / 12" gives 3 to 12. No pager or no matching span gives 1 to 1. Numbers
     * outside 1..10000, or a page above the page count, throw IllegalArgumentException.
     */
    private fun pagePosition(nav: Element?): Pair<Int, Int> {
        val m = Regex("^([0-9]+)\\s*/\\s*([0-9]+)$").matchEntire(text(nav?.selectFirst("span")))
            ?: return 1 to 1
        val page = m.groupValues[1].toInt()
        val pages = m.groupValues[2].toInt()
        require(page in 1..10000 && page <= pages && pages <= 10000)
        return page to pages
    }

    /**
     * The heading's link is preferred, with the card's first link as a fallback. Because `&&`
     * binds tighter than `||`, a product URL matching the ORIGIN zh/en cp or member pattern is
     * accepted even when it does not start with `home`. For example, ".../en/products/member/42/"
     * yields the key "member:42".
     */
    private fun item(card: Element, home: String, product: Boolean): FeedItem? {
        val heading = card.selectFirst("h3,h2")
        val raw = heading?.selectFirst("a") ?: card.selectFirst("a")
        val url = safe(raw?.attr("href").orEmpty())
        val title = text(heading)
        val valid = url.isNotEmpty() && title.isNotEmpty() && when {
            product -> url.startsWith(home) && Regex("/products/[1-9][0-9]*/$").containsMatchIn(url) ||
                Regex("^${Regex.escape(ORIGIN)}/(?:zh|en)/products/(cp|member)/[1-9][0-9]*/$").matches(url)
            else -> url.startsWith(home) && Regex("/articles/[1-9][0-9]*/$").containsMatchIn(url)
        }
        if (!valid) return null
        // This is the code from the eyebrow's `small`. The category line below removes it only
        // when the eyebrow text ends with that exact code.
        val code = text(card.selectFirst(".cp56-eyebrow small"))
        // The eyebrow text ends with the product code; strip it to keep the category only
        val category = text(card.selectFirst(".cp56-eyebrow, .showroom-product-category"))
            .removeSuffix(code).trim()
        // The first `small` reading like "12 specifications" or "12 个规格" gives 12. When no `small`
        // matches, the value is -1.
        val specs = card.select("small").mapNotNull {
            Regex("^([0-9]+)\\s*(?:个规格|specifications?)$", RegexOption.IGNORE_CASE)
                .matchEntire(it.text())?.groupValues?.get(1)?.toIntOrNull()
        }.firstOrNull() ?: -1
        // The validity patterns force the URL to end in a digit segment followed by "/", so the
        // last non-empty path segment is the numeric id.
        val id = url.toHttpUrl().pathSegments.filter(String::isNotEmpty).last().toLong()
        val prefix = if (!product) "article"
            else if (url.contains("/products/member/")) "member" else "product"
        return FeedItem(
            "$prefix:$id", title, url,
            text(card.selectFirst("p.meta, p")), "",
            text(card.selectFirst("time")),
            Contracts.imageUrl(card.selectFirst("img")?.attr("src").orEmpty()),
            "", "", "", category, code, specs
        )
    }

    /**
     * Only option values of 1 to 9 digits without a leading zero, and with non-blank text, are
     * kept. With duplicate keys, the first option wins.
     */
    private fun catalogueOptions(root: Element, name: String): List<MarketOption> =
        root.select("select[name=$name] option").mapNotNull { option ->
            val value = option.attr("value")
            if (!Regex("[1-9][0-9]{0,8}").matches(value) || option.text().isBlank()) null
            else MarketOption(value, option.text())
        }.distinctBy(MarketOption::key)

    /**
     * Two layouts are supported: the grouped `.cp56-catalog` and the showroom product panel. Only
     * the showroom layout must also link back to the company home in its navigation.
     */
    fun catalogue(html: String, url: String): CompanyCatalogue {
        // The listing URL, resolved against itself, is the reference that the next link is checked
        // against.
        val current = BusinessUrls.catalogueLink(url, url)
        val home = BusinessUrls.companyHome(url)
        val catalogueHome = home + "products/"
        val doc = Jsoup.parse(html)
        val grouped = doc.selectFirst(".cp56-catalog")
        val root = grouped
            ?: doc.selectFirst(".company-showroom .showroom-product-panel")
            ?: throw IllegalStateException("Company product structure unavailable")
        if (grouped == null) require(
            doc.select(".showroom-nav a").any { safe(it.attr("href")) == home } &&
                root.selectFirst(".showroom-product-search") != null &&
                root.selectFirst(".showroom-product-grid") != null
        ) else require(root.selectFirst(".cp56-filter") != null && root.selectFirst(".cp56-products") != null)
        val company = text(doc.selectFirst(".showroom-identity h1"))
        require(company.isNotBlank())
        val cards = root.select(
            if (grouped != null) ".cp56-products .cp56-product" else ".showroom-product"
        )
        // In the grouped layout, each product must also sit under this company's "products/" path.
        // Items with the same key are dropped after the first.
        val items = cards.mapNotNull { item(it, home, true) }
            .filter { grouped == null || it.url.startsWith(catalogueHome) }
            .distinctBy(FeedItem::key)
        val categories = catalogueOptions(root, "category_id").toMutableList()
        // The showroom layout also collects categories from side-panel links, using their
        // `category_id` query value. Links that fail to resolve are skipped. When a key repeats,
        // the select options win because they come first in the `distinctBy` on the return.
        if (grouped == null) doc.select(".showroom-category-panel a[href]").forEach { link ->
            val target = runCatching { BusinessUrls.catalogueLink(link.attr("href"), catalogueHome) }.getOrNull()
            val id = target?.queryParameter("category_id").orEmpty()
            val name = text(link.selectFirst("span"))
            if (Regex("[1-9][0-9]{0,8}").matches(id) && name.isNotBlank())
                categories += MarketOption(id, name)
        }
        val pagination = root.selectFirst(".cp56-pagination, .showroom-pagination")
        val (page, pages) = pagePosition(pagination)
        // The link text must be exactly "Next" or "下一页", ignoring case, because `matches` needs
        // the whole text to match.
        val nextHref = pagination?.select("a[href]")
            ?.firstOrNull { Regex("Next|下一页", RegexOption.IGNORE_CASE).matches(it.text()) }
        val next = nextHref?.let {
            BusinessUrls.catalogueLink(it.attr("href"), catalogueHome)
                .also { target -> BusinessUrls.checkNext(current, target) }.toString()
        }.orEmpty()
        // If more pages remain but no next link was found, the parse fails rather than returning a
        // truncated listing.
        require(!(page < pages && next.isEmpty()))
        // A heading such as "1,234 products" gives 1234. A number without a following whitespace
        // character, or no heading at all, gives -1.
        val count = Regex("^([0-9,]+)\\s").find(text(root.selectFirst(".cp56-list-heading span")))
            ?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull() ?: -1
        return CompanyCatalogue(
            company, items, categories.distinctBy(MarketOption::key),
            catalogueOptions(root, "subcategory_id"), next, page, pages, count
        )
    }

    /**
     * The requested URL is normalized against `base`. Its path chooses one of the home, about,
     * contact, news/knowledge or inquiry branches, and any other path throws.
     */
    fun page(html: String, url: String, base: String): CompanyPublicPage {
        val requested = CompanyUrls.safe(url, base)
        val home = BusinessUrls.companyHome(base)
        val doc = Jsoup.parse(html)
        val root = doc.selectFirst(".company-showroom")
            ?: throw IllegalStateException("Company showroom unavailable")
        require(root.select(".showroom-nav a").any { safe(it.attr("href")) == home }) { "Company identity mismatch" }
        val identity = root.selectFirst(".showroom-identity")
        val company = text(identity?.selectFirst("h1"))
        require(company.isNotBlank())
        // Only navigation links whose resolved URL contains "/about/" are kept, with duplicate
        // URLs dropped. Links that fail to resolve are skipped.
        val navigation = root.select(".showroom-nav a[href]").mapNotNull { link ->
            runCatching { CompanyUrls.safe(link.attr("href"), home) }.getOrNull()
                ?.takeIf { it.contains("/about/") }
                ?.let { CompanyLink(link.text(), it) }
        }.distinctBy(CompanyLink::url)
        // Any field a branch does not assign keeps its default: 1 of 1 page, a total of -1, and
        // empty lists and strings.
        var section = ""
        var blocks = emptyList<BodyBlock>()
        var articles = emptyList<FeedItem>()
        var contact = emptyList<BusinessField>()
        var next = ""
        var page = 1
        var pages = 1
        var total = -1
        val modules = mutableListOf<CompanyModule>()
        // The query string is stripped, so a URL such as "news/?page=2" is still routed by its
        // path.
        val path = requested.substringBefore('?')
        if (requested == home) {
            root.select(".company-home-module").forEach { element ->
                val key = element.attr("data-company-module")
                val title = text(element.selectFirst("h2"))
                // The products module always links to the fixed catalogue path. Any other module
                // uses its heading link, or "" when that link is missing or fails to resolve.
                val more = if (key == "products") "${home}products/"
                    else runCatching { CompanyUrls.safe(
                        element.selectFirst(".company-home-heading a")?.attr("href").orEmpty(), home
                    ) }.getOrDefault("")
                // Only the products, knowledge and news modules read article cards. Product cards
                // are checked with the product URL rules and the others with the article rules.
                val entries = if (key !in listOf("products", "knowledge", "news")) emptyList()
                    else element.select("article").mapNotNull { item(it, home, key == "products") }
                    .distinctBy(FeedItem::key)
                // Modules without feed entries fall back to their text blocks, minus the heading
                val sectionBlocks = if (entries.isNotEmpty()) emptyList()
                    else BusinessContracts.blocks(element, true).filterNot { it.text == title }
                // A module is kept only if it has a title and at least some entries or blocks.
                if (title.isNotBlank() && (entries.isNotEmpty() || sectionBlocks.isNotEmpty()))
                    modules += CompanyModule(key, title, more, sectionBlocks, entries)
            }
        } else when {
            // Branch order matters: a path containing "/about/" is treated as a profile even if it
            // also ends with "/contact/".
            path.contains("/about/") -> {
                val article = root.selectFirst(".showroom-detail-card")
                    ?: throw IllegalStateException("Company profile unavailable")
                section = text(article.selectFirst("h1"))
                blocks = BusinessContracts.blocks(article, true)
            }
            path.endsWith("/contact/") -> {
                val panel = root.selectFirst("#company-contact")
                    ?: throw IllegalStateException("Company public contacts unavailable")
                section = text(panel.selectFirst("h2"))
                blocks = BusinessContracts.blocks(panel)
                // Pair each non-blank <dd> with the preceding <dt> label
                contact = panel.select("dl").flatMap { list ->
                    val fields = mutableListOf<BusinessField>()
                    var name = ""
                    // The label is cleared after each pair. So a `dd` that comes before any `dt`,
                    // or a second `dd` under the same `dt`, is dropped.
                    list.children().forEach { child ->
                        when (child.tagName()) {
                            "dt" -> name = child.text()
                            "dd" -> {
                                val value = child.text()
                                if (name.isNotBlank() && value.isNotBlank()) {
                                    fields += BusinessField(name, value); name = ""
                                }
                            }
                        }
                    }
                    fields
                }
            }
            Regex("/(news|knowledge)/$").containsMatchIn(path) -> {
                val panel = root.selectFirst(".showroom-article-panel")
                    ?: throw IllegalStateException("Company articles unavailable")
                section = text(panel.selectFirst("h2"))
                // The count must be a plain integer. Text such as "1,234" or "12 results" gives
                // -1.
                total = text(panel.selectFirst(".showroom-result-count")).toIntOrNull() ?: -1
                articles = panel.select("article.showroom-article-card, article.cp56-editorial-row")
                    .mapNotNull { item(it, home, false) }.distinctBy(FeedItem::key)
                val nav = panel.selectFirst(".showroom-pagination")
                // News and knowledge lists follow the same pager rule as the catalogue: if more
                // pages remain, a checked next link is required.
                val position = pagePosition(nav)
                page = position.first; pages = position.second
                next = nav?.select("a[href]")?.firstOrNull {
                    Regex("Next|下一页", RegexOption.IGNORE_CASE).matches(it.text())
                }?.let {
                    CompanyUrls.safe(it.attr("href"), home).also { target ->
                        BusinessUrls.checkNext(requested.toHttpUrl(), target.toHttpUrl())
                    }
                }.orEmpty()
                require(!(page < pages && next.isEmpty()))
            }
            // Inquiry pages carry no section data, so only the shared identity fields are filled
            // in.
            path.endsWith("/inquiry/") -> Unit
            else -> throw IllegalStateException("Unsupported showroom page")
        }
        // On the home page, the description module's summary is used first, and the identity
        // summary is the fallback when it is blank.
        val summary = if (requested == home) text(root.selectFirst(
            ".company-home-module[data-company-module=description] .company-home-summary"
        )).ifBlank { text(identity?.selectFirst(".showroom-summary")) }
            else text(identity?.selectFirst(".showroom-summary"))
        return CompanyPublicPage(
            home, company, Contracts.imageUrl(identity?.selectFirst(".showroom-logo")
                ?.attr("src").orEmpty()), summary,
            identity?.select(".showroom-facts span")?.map(Element::text).orEmpty(),
            navigation, modules, section, blocks, articles, contact, next, page, pages, total
        )
    }
}
