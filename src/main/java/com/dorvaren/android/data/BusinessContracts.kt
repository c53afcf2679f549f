/*
 * Turns fetched product HTML into BusinessDetail records and adjusts feed items. product parses a
 * page: when a .cp56-detail container exists it checks the URL shape and the company link, then
 * gathers specification items, media and sections; otherwise genericProduct reads a looser layout.
 * Both paths use fields for two-cell table rows and blocks for an ordered run of text and image
 * blocks. withProductCover later copies a detail's cover onto a matching item, and shuffled
 * reorders feed items. The object keeps no state, and failed require checks throw
 * IllegalArgumentException.
 */
package com.dorvaren.android.data

import kotlin.random.Random
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

object BusinessContracts {
    fun withProductCover(item: FeedItem, detail: BusinessDetail): FeedItem {
        // Only an item with a blank image is changed, and only by the detail fetched for exactly
        // this item's url.
        if (item.image.isNotBlank() || item.url != detail.requestedUrl) return item
        val cover = Contracts.imageUrl(detail.cover)
        // A cover that does not normalise to a URL leaves the item as it was, rather than setting
        // an empty image.
        return if (cover.isEmpty()) item else item.copy(image = cover)
    }

    /**
     * A missing element yields "" instead of throwing, so required values below fail through their
     * emptiness checks.
     */
    private fun Element?.text(): String = this?.text().orEmpty()
    /**
     * Any exception from BusinessUrls.safe becomes "", which then fails the regex checks that
     * follow.
     */
    private fun link(raw: String): String = runCatching { BusinessUrls.safe(raw) }.getOrDefault("")

    fun fields(root: Element): List<BusinessField> = root.select("tr").mapNotNull { row ->
        val cells = row.children().filter { it.tagName() in listOf("th", "td") }
        // A row counts only with exactly two th/td children, both non-blank; a th "Size" with an
        // empty td, or a three-cell row, is dropped.
        if (cells.size != 2 || cells.any { it.text().isBlank() }) null
        else BusinessField(cells[0].text(), cells[1].text())
    }

    fun blocks(element: Element, includeH2: Boolean = false): List<BodyBlock> {
        // Works on a clone so the caller's document is left intact; tables go because fields reads
        // their rows separately.
        val clean = element.clone().apply {
            select("script,style,form,input,textarea,button,nav,aside,footer,video,figure,table,h1,.social-box,.showroom-detail-actions,.article-language" +
                (if (includeH2) "" else ",h2")).remove()
        }
        val out = mutableListOf<BodyBlock>()
        // Walks depth-first in document order. Text tags emit once and are not descended into,
        // apart from collecting their images. Other elements recurse and also emit loose text, so
        // a div holding "Hi <p>x</p>" gives "Hi" then "x".
        fun visit(node: Element) {
            when {
                node.tagName() == "img" -> Contracts.imageUrl(node.attr("src")).takeIf { it.isNotEmpty() }?.let { out += BodyBlock(image = it) }
                node.tagName() in listOf("p", "li", "h3", "h4", "blockquote") || (includeH2 && node.tagName() == "h2") -> {
                    // Text that links to inquiry/account/supplier pages is skipped, its images are still kept
                    node.text().takeIf { it.isNotBlank() }?.let {
                        if (!node.select("a").any { a -> Regex("/(inquiry|account|supplier)/").containsMatchIn(a.attr("href")) }) {
                            // The heading flag is true for h2, h3 and h4.
                            out += BodyBlock(text = it, heading = node.tagName().startsWith("h"))
                        }
                    }
                    node.select("img").forEach { image ->
                        Contracts.imageUrl(image.attr("src")).takeIf(String::isNotEmpty)?.let { mediaUrl ->
                            out += BodyBlock(image = mediaUrl)
                        }
                    }
                }
                else -> node.childNodes().forEach { child ->
                    when (child) {
                        is Element -> visit(child)
                        is TextNode -> child.text().trim().takeIf { it.isNotBlank() }?.let { out += BodyBlock(text = it) }
                    }
                }
            }
        }
        visit(clean)
        return out
    }

    fun product(html: String, url: String): BusinessDetail {
        val safe = BusinessUrls.safe(url)
        val doc = Jsoup.parse(html)
        // Pages without the container take the generic path, which accepts a wider set of URLs.
        val cp = doc.selectFirst(".cp56-detail") ?: return genericProduct(doc, safe)
        // Group 1 captures the company product prefix, optionally followed by a specs/N/ suffix;
        // any other URL must be the public cp form or the require fails.
        val isCompanySafe = Regex("^(${Regex.escape(ORIGIN)}/(?:zh|en)/company/[1-9][0-9]*/products/[1-9][0-9]*/)(?:specs/[1-9][0-9]*/)?$").matchEntire(safe)
        val isPublicCp = Regex("^${Regex.escape(ORIGIN)}/(?:zh|en)/products/cp/[1-9][0-9]*/$").matches(safe)
        require(isCompanySafe != null || isPublicCp) { "Product identity mismatch" }
        val name = cp.selectFirst(".cp56-overview h1").text()
        require(name.isNotEmpty())
        // Company product-list links are deduplicated; exactly one must remain, and for company
        // URLs it must equal the list derived from the requested URL.
        val companies = cp.select(".cp56-back a[href]").mapNotNull { anchor -> link(anchor.attr("href")).takeIf { Regex("/company/[1-9][0-9]*/products/$").containsMatchIn(it) } }.distinct()
        require(companies.size == 1 && (isCompanySafe == null || companies.single() == BusinessUrls.companyProducts(safe))) { "Product company mismatch" }
        val companyProducts = companies.single()
        val specs = cp.select(".cp56-specs article")
        var parentPrefix = BusinessUrls.parentProduct(safe)
        // A public product page takes its parent product from the specification links
        if (isPublicCp && specs.isNotEmpty()) {
            val prefixes = specs.map { article ->
                val specUrl = link(article.selectFirst("a")?.attr("href").orEmpty())
                // One bad specification article fails the whole parse: its link must be a spec URL
                // of the same company and its h3 must be non-empty.
                require(Regex("^${Regex.escape(ORIGIN)}/(?:zh|en)/company/[1-9][0-9]*/products/[1-9][0-9]*/specs/[1-9][0-9]*/$").matches(specUrl) &&
                    BusinessUrls.companyProducts(specUrl) == companyProducts &&
                    article.selectFirst("h3").text().isNotEmpty()) { "Specification owner mismatch" }
                BusinessUrls.parentProduct(specUrl)
            }.distinct()
            require(prefixes.size == 1) { "Specifications belong to multiple parent products" }
            parentPrefix = prefixes.single()
        }
        val outputStandards = specs.mapNotNull { article ->
            val specUrl = link(article.selectFirst("a")?.attr("href").orEmpty())
            val title = article.selectFirst("h3").text()
            // Unlike the check above, specifications outside parentPrefix are skipped quietly
            // here.
            if (!specUrl.startsWith(parentPrefix + "specs/") || !Regex("specs/[1-9][0-9]*/$").containsMatchIn(specUrl) || title.isEmpty()) null
            else FeedItem(specUrl, title, specUrl, "", "", "", Contracts.imageUrl(article.selectFirst("img")?.attr("src").orEmpty()), "")
        }.distinctBy { it.key }
        val sections = mutableListOf<BusinessSection>()
        val media = mutableListOf<BusinessMedia>()
        cp.select(".cp56-section").forEach { section ->
            when (section.id()) {
                "cp56-images" -> section.select("a[href]:has(img)").forEach {
                    // The full image comes from the anchor href, not the img src; the caption is
                    // the span text, else the img alt.
                    Contracts.imageUrl(it.attr("href")).let { url ->
                        if (url.isNotEmpty()) media += BusinessMedia("image", it.selectFirst("span").text().ifEmpty { it.selectFirst("img")?.attr("alt").orEmpty() }, url)
                    }
                }
                "cp56-videos" -> section.select("figure").forEach {
                    // The video's own src is preferred, then its first source child.
                    val url = BusinessUrls.asset(it.selectFirst("video")?.attr("src").orEmpty().ifEmpty { it.selectFirst("video")?.selectFirst("source")?.attr("src").orEmpty() })
                    // The extension may be followed by a query, so clip.MP4?x=1 passes while
                    // clip.mp4#t does not.
                    if (Regex("\\.(mp4|webm|m4v)(?:\\?|$)", RegexOption.IGNORE_CASE).containsMatchIn(url))
                        media += BusinessMedia("video", it.selectFirst("figcaption").text(), url)
                }
                "cp56-documents" -> section.select("a[href]").forEach {
                    val url = BusinessUrls.asset(it.attr("href"))
                    if (Regex("\\.(pdf|docx?|xlsx?|pptx?|zip|rar|txt)(?:\\?|$)", RegexOption.IGNORE_CASE).containsMatchIn(url))
                        media += BusinessMedia("document", it.text(), url)
                }
                else -> if (section.selectFirst(".cp56-specs") == null) {
                    val bodyBlocks = blocks(section)
                    val sectionFields = fields(section)
                    if (bodyBlocks.isNotEmpty() || sectionFields.isNotEmpty())
                        // The title comes from h2 because blocks removes h2 by default.
                        sections += BusinessSection(section.selectFirst("h2").text(), bodyBlocks, sectionFields)
                }
            }
        }
        return BusinessDetail(
            title = name,
            requestedUrl = safe,
            productUrl = parentPrefix,
            productListUrl = companyProducts,
            companyUrl = companyProducts.removeSuffix("products/"),
            companyName = doc.selectFirst(".showroom-identity h1").text(),
            code = cp.selectFirst(".cp56-overview .meta").text(),
            category = cp.selectFirst(".cp56-overview .cp56-eyebrow").text(),
            cover = Contracts.imageUrl(cp.selectFirst(".cp56-cover img")?.attr("src").orEmpty()),
            specifications = outputStandards,
            gallery = media.distinctBy { "${it.kind}:${it.url.substringBefore('?')}" },
            sections = sections,
            catalog = true,
            specification = Regex("/specs/[1-9][0-9]*/$").containsMatchIn(safe)
        )
    }

    private fun genericProduct(doc: Element, safe: String): BusinessDetail {
        // Accepts public cp or member pages, or a company product page without a spec suffix.
        require(Regex("^${Regex.escape(ORIGIN)}/(?:zh|en)/(?:products/(?:cp|member)/[1-9][0-9]*/|company/[1-9][0-9]*/products/[1-9][0-9]*/)$").matches(safe))
        val root = doc.selectFirst(".detail, .company-page, .hub-company-body .block:has(h1)")
            ?: error("Product public structure unavailable")
        val name = root.selectFirst("h1").text()
        require(name.isNotBlank())
        // Image URLs are deduplicated ignoring their query strings.
        val urls = root.select("img").mapNotNull { Contracts.imageUrl(it.attr("src")).takeIf(String::isNotEmpty) }.distinctBy { it.substringBefore('?') }
        val cover = Contracts.imageUrl(root.selectFirst(".b2b-product-detail-image img, .detail-image img")?.attr("src").orEmpty())
            .ifEmpty { urls.firstOrNull().orEmpty() }
        // A company link is kept only if exactly one distinct one is found; zero or several give
        // "".
        val company = root.select("a[href]").mapNotNull { link(it.attr("href")).takeIf { url -> Regex("/company/[1-9][0-9]*/$").containsMatchIn(url) } }.distinct()
            .singleOrNull().orEmpty()
        val generic = BusinessDetail(
            title = name,
            requestedUrl = safe,
            productUrl = safe,
            companyUrl = if (safe.contains("/company/")) BusinessUrls.companyHome(safe) else company,
            cover = cover,
            gallery = urls.filterNot { it.substringBefore('?') == cover.substringBefore('?') }.map { BusinessMedia("image", "", it) },
            fields = fields(root),
            blocks = blocks(root).filter { it.image.isEmpty() }
        )
        return generic
    }

    fun shuffled(items: List<FeedItem>, previous: List<String>, random: Random = Random.Default): List<FeedItem> {
        var next = items.shuffled(random)
        // Avoid showing the same order as last time by rotating once
        if (next.size > 1 && next.map(FeedItem::key) == previous) next = next.drop(1) + next.first()
        return next
    }
}
