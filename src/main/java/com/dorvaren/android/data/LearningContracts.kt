/*
 * Validates and builds URLs for a two-language learning site, and turns its HTML list and detail
 * pages into typed items, links and content blocks. Every site URL goes through allowed, which
 * makes it absolute against ORIGIN and checks it against a whitelist of paths and query
 * parameters. identity and isList narrow that check to detail pages and list pages, while media
 * checks image and video hosts on its own. page and detail parse with Jsoup, match the html lang
 * attribute to the URL's first path segment, and keep only links in that language. Failures throw
 * from require or error, unless runCatching turns them into a skipped entry, false or an empty
 * string.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object LearningContracts {
    const val ORIGIN = "https://academy.example"
    /**
     * Content types accepted as values of the type query parameter; feed adds a type filter to a
     * search only for these kinds.
     */
    private val kinds = setOf("article", "video", "file", "course")

    // Normalizes a site URL and rejects anything outside the known paths and query parameters.
    fun allowed(raw: String): String {
        // Input must be 1 to 1800 characters. Whitespace, backslashes, fragments, control
        // characters and percent-encoded dot, slash and backslash are refused before parsing, so
        // encoded separators never reach the path check.
        require(raw.length in 1..1800 && Regex("""[\s\\#\u0000-\u001f]|%2e|%2f|%5c""", RegexOption.IGNORE_CASE).containsMatchIn(raw).not())
        // A single leading slash marks a site-relative path. A leading double slash is left
        // unchanged, and toHttpUrl then throws because the string has no scheme.
        val absolute = if (raw.startsWith('/') && !raw.startsWith("//")) "$ORIGIN$raw" else raw
        val url = absolute.toHttpUrl()
        // Paths such as /en/, /zh/some-channel/, /en/video/42/ and /en/download/7/ pass the first
        // pattern. /en/auth/ also matches that pattern but is refused by the second one.
        require(
            url.scheme == "https" &&
                url.host == "academy.example" &&
                url.port == 443 &&
                url.username.isEmpty() &&
                url.password.isEmpty() &&
                Regex("""^/(zh|en)/(?:[a-z][a-z0-9-]*/|(?:article|video|file|course|download)/[1-9][0-9]*/)?$""").matches(url.encodedPath) &&
                Regex("""/(auth|learning|websites)/$""").containsMatchIn(url.encodedPath).not()
        )
        // Each query name must appear once and have a known value form. For example page=2 passes,
        // but page=0, a seven-digit page, a repeated page or any unlisted name fails.
        url.queryParameterNames.forEach { name ->
            require(url.queryParameterValues(name).size == 1)
            // A name written without "=" has a null value and is refused here.
            val value = url.queryParameter(name) ?: error("Invalid query")
            val valid =
                when (name) {
                    "q" -> value.length <= 100 && value.all { it.code >= 32 }
                    "page" -> Regex("""[1-9][0-9]{0,5}""").matches(value)
                    "sort" -> value == "new"
                    "type" -> value.isEmpty() || value in kinds
                    else -> false
                }
            require(valid)
        }
        require(
            url.encodedPath.contains("..").not() &&
                absolute.contains("..").not()
        )
        // Returns OkHttp's canonical form, so callers store and compare the normalized URL rather
        // than the raw input.
        return url.toString()
    }

    fun feed(
        lang: String,
        kind: String = "recommended",
        query: String = "",
    ): String {
        require(lang in setOf("zh", "en"))
        if (query.isNotBlank()) {
            return "$ORIGIN/$lang/search/"
                .toHttpUrl()
                .newBuilder()
                .addQueryParameter("q", query.trim().take(100))
                .apply {
                    if (kind in kinds) addQueryParameter("type", kind)
                }
                .build()
                .toString()
        }
        if (kind.startsWith("category:")) {
            val category = allowed(kind.removePrefix("category:"))
            require(category.toHttpUrl().encodedPath.startsWith("/$lang/") && isList(category))
            return category
        }
        return when (kind) {
            "recommended" -> "$ORIGIN/$lang/"
            "latest" -> "$ORIGIN/$lang/?sort=new"
            "article" -> "$ORIGIN/$lang/articles/"
            "video" -> "$ORIGIN/$lang/videos/"
            "course" -> "$ORIGIN/$lang/courses/"
            "file" -> "$ORIGIN/$lang/files/"
            else -> error("Invalid learning channel")
        }
    }

    /**
     * True only when the URL passes allowed and its path is a language root or a single lowercase
     * segment, as in /zh/ or /en/search/?q=x. Detail paths, download paths and invalid input give
     * false.
     */
    fun isList(url: String): Boolean =
        runCatching {
            val parsed = allowed(url).toHttpUrl()
            Regex("""^/(zh|en)/(?:[a-z][a-z0-9-]*/)?$""").matches(parsed.encodedPath)
        }.getOrDefault(false)

    /**
     * Returns a LearningItem with an empty title, the canonical URL, the kind and the id; for
     * example /en/video/42/ gives kind video and id 42. A query string is refused and download
     * paths do not match. Ids are limited to at most 13 digits.
     */
    fun identity(url: String): LearningItem {
        val safe = allowed(url)
        val parsed = safe.toHttpUrl()
        require(parsed.query == null)
        val match =
            Regex("""^/(zh|en)/(article|video|file|course)/([1-9][0-9]*)/$""")
                .matchEntire(parsed.encodedPath) ?: error("Invalid learning detail")
        val id = match.groupValues[3].toLong()
        require(id < 10_000_000_000_000L)
        return LearningItem("", safe, match.groupValues[2], id)
    }

    /**
     * For example /zh/article/7/ gives native_reading.php?type=article&id=7&lang=zh. The language
     * comes from the url argument itself, not from the normalized URL that identity returns.
     */
    fun reading(url: String): String {
        val item = identity(url)
        val lang = url.toHttpUrl().pathSegments[0]
        return "$ORIGIN/native_reading.php?type=${item.kind}&id=${item.id}&lang=$lang"
    }

    /**
     * Returns raw unchanged when it is https on port 443 with no credentials or fragment and its
     * host is listed, is a subdomain of the CDN domain, or is the video host with an upload path
     * that ends in 32 hex digits and .mp4 or .mov. Any failure returns an empty string, which
     * callers read as no media.
     */
    fun media(raw: String): String =
        runCatching {
            require(raw.isNotBlank() && Regex("""[\s\\\u0000-\u001f]""").containsMatchIn(raw).not())
            val parsed = raw.toHttpUrl()
            require(
                parsed.scheme == "https" &&
                    parsed.port == 443 &&
                    parsed.username.isEmpty() &&
                    parsed.password.isEmpty() &&
                    parsed.fragment == null
            )
            val host = parsed.host
            require(
                host in setOf(
                    "img.mediacdn.example",
                    "mediacdn.example",
                    "oss-bucket.example",
                    "academy.example",
                ) ||
                    host.endsWith(".mediacdn.example") ||
                    (
                        host == "videohost.example" &&
                            Regex(
                                """^/xx/uploads/videos/[0-9]{4}/[0-9]{2}/[a-f0-9]{32}\.(mp4|mov)$""",
                                RegexOption.IGNORE_CASE,
                            ).matches(parsed.encodedPath)
                    )
            )
            raw
        }.getOrDefault("")

    /**
     * Any first segment other than en expects a zh tag. A missing lang attribute becomes an empty
     * string and fails the check.
     */
    private fun language(doc: Element, url: String) {
        val language = doc.selectFirst("html")?.attr("lang").orEmpty()
        val expected = if (url.toHttpUrl().pathSegments[0] == "en") Regex("""en(?:-.*)?""", RegexOption.IGNORE_CASE) else Regex("""zh(?:-.*)?""", RegexOption.IGNORE_CASE)
        require(expected.matches(language)) { "Learning language mismatch" }
    }

    /**
     * Both URLs must parse; the check compares only their first path segments.
     */
    private fun sameLanguage(
        target: String,
        url: String,
    ) = target.toHttpUrl().pathSegments[0] == url.toHttpUrl().pathSegments[0]

    fun page(
        html: String,
        url: String,
    ): LearningPage {
        require(isList(url))
        val document = Jsoup.parse(html)
        language(document, url)
        val stream = document.selectFirst(".academy-stream") ?: error("Learning page structure changed")
        val items =
            stream.select(".academy-card").mapNotNull { card ->
                val title = card.selectFirst("h3")
                // A card without an h3, or whose first link is not a valid detail URL, is skipped.
                // Only identity is inside runCatching, so a valid link in the other language
                // throws out of mapNotNull and fails the whole page.
                title?.run {
                    runCatching {
                        identity(selectFirst("a")?.attr("href").orEmpty())
                    }.getOrNull()?.let { item ->
                        require(sameLanguage(item.url, url))
                        val label = text()
                        require(label.isNotBlank())
                        // Missing optional parts become empty strings, and the image is empty when
                        // media rejects the src.
                        item.copy(
                            title = label,
                            summary = card.selectFirst("p")?.text().orEmpty(),
                            date = card.selectFirst("small")?.text().orEmpty(),
                            category = card.selectFirst(".academy-card-meta span")?.text().orEmpty(),
                            image = media(card.selectFirst(".academy-cover img")?.attr("src").orEmpty()),
                        )
                    }
                }
            }.distinctBy { it.url }
        // Duplicates by canonical URL are dropped before the 100-card limit is checked. An empty
        // card list is valid only when the stream contains an .empty marker.
        require(items.size <= 100) { "Learning page structure changed" }
        require(items.isNotEmpty() || stream.selectFirst(".empty") != null) { "Learning page structure changed" }
        // A navigation link becomes a channel only if it passes allowed, shares the page language,
        // has a single-segment path other than the four content-type listings, and has visible
        // text. At most 100 are kept after duplicates are removed.
        val channels =
            document.select(".home-desktop-nav .home-nav-parent").mapNotNull { parent ->
                runCatching { allowed(parent.attr("href")) }.getOrNull()?.let { href ->
                    if (sameLanguage(href, url) && Regex("""^/(zh|en)/[a-z][a-z0-9-]*/$""").matches(href.toHttpUrl().encodedPath) && Regex("""/(articles|videos|courses|files)/$""").containsMatchIn(href).not() && parent.text().isNotBlank()) {
                        LearningLink(parent.text(), href)
                    } else {
                        null
                    }
                }
            }.distinctBy { it.url }.take(100)
        val parsedUrl = url.toHttpUrl()
        // Without a page parameter the current page is 1. toInt cannot fail here because isList
        // has already limited page to one to six digits.
        val current = parsedUrl.queryParameter("page")?.toInt() ?: 1
        // The first pagination link that is a list URL, has page equal to current + 1 and
        // otherwise equals the current URL becomes next. On /en/?sort=new&page=2 only a link with
        // sort=new and page=3 qualifies; with no match, next is empty.
        val next =
            stream.select(".academy-pages a").mapNotNull { anchor ->
                runCatching { allowed(anchor.attr("href")) }.getOrNull()
            }.firstOrNull { value ->
                val parsed = value.toHttpUrl()
                isList(value) &&
                    parsed.queryParameter("page")?.toIntOrNull() == current + 1 &&
                    parsed.newBuilder().removeAllQueryParameters("page").build() == parsedUrl.newBuilder().removeAllQueryParameters("page").build()
            }
        return LearningPage(items, channels, next.orEmpty())
    }

    fun detail(
        html: String,
        url: String,
    ): LearningDetail {
        // identity validates url first, so a list URL or a URL with a query throws before any HTML
        // is parsed.
        val opened = identity(url)
        val document = Jsoup.parse(html)
        language(document, url)
        val detail = document.selectFirst(".academy-detail") ?: error("Learning content unavailable")
        val content = detail.selectFirst(".detail-body") ?: error("Learning content unavailable")
        val title = detail.selectFirst("header h1")?.text().orEmpty()
        require(title.isNotBlank())
        // Course entries must be detail links in the page language. Invalid links are skipped, a
        // link in the other language throws, and more than 500 distinct entries fail.
        val course =
            content.select(".academy-course-items a").mapNotNull { item ->
                runCatching {
                    identity(item.attr("href"))
                }.getOrNull()?.let { value ->
                    require(sameLanguage(value.url, url))
                    LearningLink(item.selectFirst("span")?.text() ?: item.text(), value.url)
                }
            }.distinctBy { it.url }
        require(course.size <= 500)
        // The walk below runs on a stripped clone, so scripts, form controls, navigation, the
        // course list and download links never become blocks, while content itself stays
        // unchanged.
        val sanitized = content.clone()
        sanitized.select("script,style,form,button,input,nav,.academy-course-items,a[href*=/download/]").remove()
        val blocks = mutableListOf<LearningBlock>()

        // Walks the node tree into blocks in document order. For text-bearing tags, the text
        // becomes one block and their nested img, video and iframe elements follow as separate
        // blocks; <li>One <img></li> gives "• One" and then an image block. Each iframe becomes an
        // unsupportedVideo block, and other elements recurse into their children.
        fun block(node: Node) {
            when (node) {
                is TextNode ->
                    node.text().trim().takeIf(String::isNotEmpty)?.let {
                        blocks.add(
                            LearningBlock(
                                "text",
                                it,
                                "",
                            ),
                        )
                    }

                is Element ->
                    when (node.tagName()) {
                        "img" ->
                            media(node.attr("src")).takeIf { it.isNotEmpty() }?.let {
                                blocks.add(
                                    LearningBlock("image", node.attr("alt"), it),
                                )
                            }

                        "video" -> {
                            // The src attribute is used first, then the first nested source. A
                            // missing or rejected source still adds an unsupportedVideo block,
                            // which keeps its position in the content.
                            val source = media(node.attr("src").ifEmpty { node.selectFirst("source")?.attr("src").orEmpty() })
                            blocks.add(
                                LearningBlock(
                                    if (source.isEmpty()) "unsupportedVideo" else "video",
                                    "",
                                    source,
                                ),
                            )
                        }

                        "iframe" ->
                            blocks.add(
                                LearningBlock(
                                    "unsupportedVideo",
                                ),
                            )

                        "p", "h2", "h3", "h4", "h5", "li", "tr", "pre", "blockquote" -> {
                            // Table rows join their cells with " | ", so cells A and B give "A |
                            // B". List items get a bullet prefix, and h2 to h5 become heading
                            // blocks.
                            val text = if (node.tagName() == "tr") node.select("td,th").joinToString(" | ") { it.text() } else node.text()
                            if (text.isNotBlank()) {
                                blocks.add(
                                    LearningBlock(
                                        if (node.tagName().startsWith("h")) "heading" else "text",
                                        (if (node.tagName() == "li") "• " else "") + text,
                                    ),
                                )
                            }
                            node.select("img,video,iframe").forEach(::block)
                        }

                        else -> node.childNodes().forEach(::block)
                    }
            }
        }
        block(sanitized)
        // Content that produces more than 3000 blocks throws.
        require(blocks.size <= 3000)
        // Keeps the URL, kind and id from identity and takes the title, date, category and cover
        // from the page. A rejected cover becomes empty.
        val loaded = opened.copy(title = title, date = detail.selectFirst("header small")?.text().orEmpty(), category = detail.selectFirst(".academy-detail-meta")?.text().orEmpty(), image = media(detail.selectFirst(".detail-cover")?.attr("src").orEmpty()))
        // Only file items get a reading URL, built from the language and id; for example
        // /en/file/9/ gives /en/download/9/. All other kinds get an empty string.
        val reading = if (opened.kind == "file") "$ORIGIN/${url.toHttpUrl().pathSegments[0]}/download/${opened.id}/" else ""
        return LearningDetail(loaded, blocks, course, reading)
    }
}
