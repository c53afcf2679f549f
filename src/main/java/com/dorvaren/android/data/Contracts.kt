/*
 * Validates and parses the portal's responses: content and image links, the JSON home feed with
 * its HTML cards, article pages, CSRF tokens, account JSON, redirects and notices. contentUrl and
 * imageUrl check the links that feed() and article() pull from markup. cacheDocument writes an
 * Article back as HTML using the h1, .article-detail, .article-meta and .article-body structure
 * that article() reads, so a cached page can be parsed again. Most failures throw
 * IllegalArgumentException with a user-facing message, while imageUrl returns an empty string
 * instead.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser

/**
 * Base for root-relative links and the only host contentUrl accepts.
 */
const val ORIGIN = "https://portal.example"

object Contracts {
    fun contentUrl(raw: String): String {
        // Entities are decoded before parsing so an href like "&#47;zh&#47;articles&#47;5&#47;" is
        // checked in the form it will actually be requested.
        val unescaped = Parser.unescapeEntities(raw.trim(), true)
        val value = when {
            // A root-relative path such as "/zh/articles/5/" gets the origin prepended. A "//"
            // link is left as is, has no scheme, and fails to parse below.
            unescaped.startsWith("/") && !unescaped.startsWith("//") -> ORIGIN + unescaped
            else -> unescaped
        }
        // toHttpUrl throws on malformed input, and runCatching turns that into null, which is
        // rejected next.
        val url = runCatching { value.toHttpUrl() }.getOrNull()
        // Rejects encoded dots, slashes, backslashes and control characters that could escape the allowed paths.
        if (url == null || url.scheme != "https" || url.host != ORIGIN.toHttpUrl().host || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty() || url.fragment != null || value.contains('\\') || value.contains("..") || Regex("%2e|%2f|%5c|[\\s\\u0000-\\u001f]", RegexOption.IGNORE_CASE).containsMatchIn(value)) {
            throw IllegalArgumentException("内容链接无效")
        }
        // Patterns are matched against the still-encoded path. Each starts with a language segment
        // like "zh" or "zh-hant" and must end with "/", so "/zh/articles/5" fails where
        // "/zh/articles/5/" passes.
        val path = url.encodedPath
        val patterns = listOf(
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/articles/\\d+/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/products/(?:cp|member)/\\d+/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/prices/(?:trends/)?$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/company/[1-9]\\d*/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/company/[1-9]\\d*/(?:contact|inquiry|news|knowledge)/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/company/[1-9]\\d*/articles/\\d+/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/company/[1-9]\\d*/products/(?:[1-9]\\d*/(?:specs/[1-9]\\d*/)?)*$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/company/[1-9]\\d*/about/(?:company-profile|solutions|factory-team|qualifications|installation|after-sales)/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/community/posts/\\d+/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/health/posts/\\d+/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/rfq/\\d+/$"),
            Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/supply/\\d+/$")
        )
        if (patterns.none { it.matches(path) }) throw IllegalArgumentException("内容链接不受支持")
        return url.toString()
    }

    fun imageUrl(raw: String): String {
        // An empty string means no usable image, and callers skip it.
        val url = runCatching { raw.toHttpUrl() }.getOrNull() ?: return ""
        if (url.scheme != "https" || url.port != 443 || url.host !in setOf("images-one.example", "images-two.example") || url.username.isNotEmpty() || url.password.isNotEmpty()) return ""
        // Parameter names are lowercased first, so "Signature" and "OSSAccessKeyId" are caught as
        // well.
        if (url.queryParameterNames.any { name -> name.lowercase().let { it.contains("signature") || it.contains("ossaccesskeyid") || it.contains("security-token") } }) return ""
        return url.toString()
    }

    fun feed(body: String, language: String, home: Boolean = true): FeedPage {
        val json = JSONObject(body)
        // json.get throws JSONException for a missing key, and the types are strict: "hasMore":
        // "true" as a string is rejected.
        if (json.get("html") !is String || json.get("cursor") !is String || json.get("hasMore") !is Boolean) throw IllegalArgumentException("信息流返回格式不兼容")
        val rawCount = json.get("count")
        // Only integral JSON numbers pass. A value parsed as a Double, such as 3.0, is rejected.
        if (rawCount !is Int && rawCount !is Long) throw IllegalArgumentException("信息流数量格式不兼容")
        val count = (rawCount as Number).takeIf { it.toLong() in 0L..100L }?.toInt()
            ?: throw IllegalArgumentException("信息流数量无效")
        val keysJson = json.getJSONArray("keys")
        val keys = (0 until keysJson.length()).map { keysJson.getString(it) }
        val cards = Jsoup.parseBodyFragment(json.getString("html")).select(".stream-card")
        // The declared count, the number of cards and the number of distinct keys must all agree.
        // For example, count 3 with 2 cards throws.
        if (cards.size != count || keys.size != count || keys.toSet().size != count) throw IllegalArgumentException("信息流结构已更新")
        val uniqueKeys = LinkedHashSet<String>()
        val items = cards.map { card ->
            val key = card.attr("data-stream-key")
            // Each card key must have the kind:number form, appear in keys, and not repeat.
            if (!Regex("^(news|knowledge|analysis|health|community|company|seller|product|member|rfq|supply|market):\\d+$").matches(key) || key !in keys || !uniqueKeys.add(key)) throw IllegalArgumentException("信息流标识异常")
            // Market cards get a fixed title in the requested language instead of their heading.
            val titleText = if (key.startsWith("market:")) {
                if (language == "zh") "市场报价与走势" else "Market quotes and trends"
            } else {
                card.selectFirst("h3")?.text().orEmpty()
            }
            if (titleText.isBlank()) throw IllegalArgumentException("信息流缺少标题")
            val byline = card.selectFirst("time")?.text().orEmpty()
            // The byline text has the date text stripped from its front.
            val meta = card.selectFirst(".home-byline")?.text().orEmpty().removePrefix(byline).trim()
            // Non-market cards need a valid h3 link, because contentUrl throws otherwise and the
            // whole feed fails.
            val url = if (key.startsWith("market:")) "$ORIGIN/$language/prices/" else contentUrl(card.selectFirst("h3 a")?.attr("href").orEmpty())
            FeedItem(
                key = key,
                title = titleText,
                url = url,
                summary = card.select("p:not(.home-byline):not(.home-company-categories)").firstOrNull()?.text().orEmpty(),
                byline = meta,
                date = byline,
                image = imageUrl(card.selectFirst("img")?.attr("src").orEmpty()),
                language = card.attr("data-content-language"),
                countryCode = card.attr("data-country-code").takeIf { it.matches(Regex("[A-Z]{2}")) }.orEmpty(),
                companyName = if (key.startsWith("company:") || key.startsWith("seller:")) card.selectFirst(".home-byline span")?.text().orEmpty() else "",
                category = card.selectFirst(".home-company-categories")?.text().orEmpty(),
                topics = TopicContracts.tags(card)
            )
        }
        val cursor = json.getString("cursor")
        val hasMore = json.getBoolean("hasMore")
        // The cursor may be at most 8000 characters, and a page reporting more results must carry
        // a non-blank cursor.
        if (cursor.length > 8000 || hasMore && cursor.isBlank()) throw IllegalArgumentException("信息流游标无效")
        // Language filtering happens after validation, so a home page can return fewer items than
        // count.
        return FeedPage(items.filterNot { home && !it.key.startsWith("market:") && !titleMatches(it.title, it.language, language) }, cursor, hasMore)
    }

    fun titleMatches(title: String, declared: String, language: String): Boolean {
        // Only the primary subtag is compared, so "en-US" becomes "en".
        val declaredLanguage = declared.lowercase().split('-').first()
        if (declaredLanguage.isNotEmpty() && declaredLanguage !in setOf("und", language)) return false
        // Counts characters in the CJK ideograph ranges U+3400 to U+9FFF.
        val hanCount = title.count { it.code in 0x3400..0x9fff }
        val latinCount = title.count { it.lowercaseChar() in 'a'..'z' }
        // For zh, "新品ABC" has 2 Han and 3 Latin characters, giving 2/5 = 0.4, so it passes. Other
        // languages need a declared primary subtag of exactly "en", no Han and at least one Latin
        // letter, so an empty or "und" declaration fails.
        return if (language == "zh") hanCount >= 2 && hanCount.toDouble() / (hanCount + latinCount).coerceAtLeast(1) >= 0.2 else declaredLanguage == "en" && hanCount == 0 && latinCount > 0
    }

    fun article(html: String): Article {
        val document = Jsoup.parse(html)
        // With several selectors, the first match in document order becomes the root.
        val root = document.selectFirst(".article-detail, .detail, .company-page, .showroom-detail-card") ?: throw IllegalStateException("此内容暂时无法显示")
        val title = root.selectFirst("h1")?.text().orEmpty()
        if (title.isBlank()) throw IllegalArgumentException("内容已下架或页面结构发生变化")
        val meta = root.selectFirst(".article-meta, .showroom-detail-meta")?.text().orEmpty()
        // The body is cloned so removals leave the parsed document untouched. Without an
        // .article-body, the whole root is used.
        val body = (root.selectFirst(".article-body") ?: root).clone()
        body.select("script,style,form,nav,footer,aside,button,input,noscript,header,h1,.social-box,.article-after,.article-related,.hub-ad,.share-links,.article-meta,.article-actions,.article-language,.article-toc,.showroom-detail-actions,.showroom-detail-meta,.showroom-detail-summary").remove()
        val blocks = ArrayList<BodyBlock>()
        var visited = 0
        fun visit(element: Element, depth: Int) {
            // Depth 128, 10,000 visited elements and 3,000 blocks are the limits. Exceeding any of
            // them throws IllegalArgumentException out of article().
            require(depth <= 128 && ++visited <= 10_000 && blocks.size <= 3_000)
            when {
                element.tagName() == "img" -> {
                    val url = imageUrl(element.attr("src"))
                    if (url.isNotEmpty()) blocks.add(BodyBlock(image = url))
                }
                // Only video gets a media link via ArticleMedia.publicUrl. Audio, iframes and
                // videos whose link comes back empty become "unsupportedMedia" placeholders.
                element.tagName() in setOf("video", "audio", "iframe") -> {
                    val file = if (element.tagName() == "video") {
                        ArticleMedia.publicUrl(element.attr("src").ifEmpty { element.selectFirst("source")?.attr("src").orEmpty() })
                    } else ""
                    blocks.add(BodyBlock(kind = if (file.isEmpty()) "unsupportedMedia" else "video", media = file))
                }
                element.tagName() in setOf("p", "h2", "h3", "h4", "li", "blockquote", "tr", "pre") -> {
                    val links = element.select("a[href]")
                    // Text blocks linking to account, inquiry, buying/new or supplier paths, or to
                    // new.php, are dropped.
                    val unsupportedActions = links.any { Regex("/(?:account|inquiry|buying/new|supplier)/|new\\.php").containsMatchIn(it.attr("href")) }
                    // Pre blocks keep their whitespace via wholeText.
                    val text = if (element.tagName() == "pre") element.wholeText() else element.text()
                    if (!unsupportedActions && text.isNotBlank()) {
                        // A table row keeps each td or th text as a cell, and more than 100 cells
                        // throws.
                        val cells = if (element.tagName() == "tr") element.children().filter { it.tagName() in setOf("td", "th") }.map { it.text() }.also { require(it.size <= 100) } else emptyList()
                        blocks.add(BodyBlock(
                            text = text,
                            heading = element.tagName().startsWith("h"),
                            kind = when (element.tagName()) {
                                "li" -> "list"
                                "blockquote" -> "quote"
                                "pre" -> "code"
                                "tr" -> "tableRow"
                                else -> "text"
                            },
                            cells = cells
                        ))
                    }
                    // Media nested in a text block is still visited even when its text was
                    // dropped. Nested text elements are not visited separately, because their text
                    // is already part of the outer block.
                    element.select("img,video,audio,iframe").forEach { visit(it, depth + 1) }
                }
                else -> element.childNodes().forEach { node: Node ->
                    when (node) {
                        is Element -> visit(node, depth + 1)
                        is TextNode -> node.text().trim().takeIf { it.isNotEmpty() }?.let { blocks.add(BodyBlock(it)) }
                    }
                }
            }
        }
        visit(body, 0)
        // A body that yields no readable block throws.
        if (blocks.isEmpty()) throw IllegalArgumentException("暂未读取到正文")
        return Article(title, meta, blocks)
    }

    fun csrf(html: String): String {
        val value = Jsoup.parse(html).selectFirst("input[name=csrf]")?.attr("value").orEmpty()
        // The token must be 16 to 256 characters of letters, digits, "_" or "-".
        if (!Regex("^[A-Za-z0-9_-]{16,256}$").matches(value)) throw IllegalArgumentException("安全验证已失效，请重试")
        return value
    }

    fun cacheDocument(article: Article): String {
        val root = Element("article").addClass("article-detail")
        root.appendElement("h1").text(article.title)
        root.appendElement("div").addClass("article-meta").text(article.meta)
        val body = root.appendElement("div").addClass("article-body")
        article.blocks.forEach { block ->
            when {
                // Links are checked again, and invalid images or videos are left out.
                block.image.isNotEmpty() -> imageUrl(block.image).takeIf { it.isNotEmpty() }?.let { body.appendElement("img").attr("src", it) }
                // The placeholder iframe makes article() read this block back as unsupportedMedia.
                block.kind == "unsupportedMedia" -> body.appendElement("iframe").attr("data-native-unavailable", "1")
                block.kind == "video" -> ArticleMedia.publicUrl(block.media).takeIf { it.isNotEmpty() }?.let { body.appendElement("video").attr("src", it) }
                // Each row gets its own table, so article() reads it again as one tableRow.
                block.kind == "tableRow" -> body.appendElement("table").appendElement("tbody").appendElement("tr").also { row ->
                    block.cells.forEach { row.appendElement("td").text(it) }
                }
                else -> body.appendElement(when (block.kind) {
                    "list" -> "li"
                    "quote" -> "blockquote"
                    "code" -> "pre"
                    else -> if (block.heading) "h2" else "p"
                }).text(block.text)
            }
        }
        return root.outerHtml()
    }

    @Throws(JSONException::class)
    fun account(body: String): Account {
        val json = JSONObject(body)
        if (json.get("signedIn") !is Boolean) throw IllegalArgumentException("登录状态返回格式不兼容")
        val signedIn = json.getBoolean("signedIn")
        val rawId = json.get("id")
        // The id must be an integral number in the range 0 to Int.MAX_VALUE.
        if ((rawId !is Int && rawId !is Long) || (rawId as Number).toLong() !in 0L..Int.MAX_VALUE.toLong()) throw IllegalArgumentException("登录身份无效")
        val id = (rawId as Number).toInt()
        // A signed-in account needs a positive id and a profileUrl of exactly "/zh/user/<id>/". A
        // missing profileUrl makes getString throw JSONException.
        if (signedIn && (id <= 0 || json.getString("profileUrl") != "/zh/user/$id/")) throw IllegalArgumentException("登录身份无效")
        // A signed-out account always gets id 0.
        return Account(signedIn, if (signedIn) id else 0)
    }

    fun accountRedirect(location: String) {
        // Only "/account/" or "/account/?lang=zh" is accepted, either relative or prefixed with
        // ORIGIN.
        if (!Regex("^/account/(?:\\?lang=zh)?$").matches(location.removePrefix(ORIGIN))) throw IllegalArgumentException("该账号需要额外安全验证")
    }

    /**
     * Returns the first element with class notice in document order, cut to 300 characters, or an
     * empty string.
     */
    fun notice(html: String): String =
        Jsoup.parse(html).selectFirst(".notice.error, .notice")?.text().orEmpty().take(300)
}
