/*
 * The stand-in for the portal: sourcing and trade. The sourcing channels of
 * /native/feed/ (paged by HomeArea) and their countries, product pages (public cp URLs redirect to their
 * company's canonical product page, specifications and media included), member product pages, company
 * showrooms (home, about, contact, inquiry, news and knowledge with search and paging), company catalogues
 * with category filter and paging, buying request and supply offer pages, the inquiry form and its receipt,
 * and the responses of reviewed suppliers to buying requests. Seeded from seed/companies.tsv, products.tsv,
 * trades.tsv and company-articles.tsv; inquiries and responses sent are kept in [inquiries] and [responses].
 */
package com.dorvaren.stub

class Inquiry(
    val id: Long, val type: String, val target: Long, val company: Long, val lang: String, val member: Int?,
    val name: String, val email: String, val body: String, val key: String,
)

class BuyingResponse(val request: Long, val member: Int, val message: String)

class SourcingArea(portal: Portal) : Area(portal), FeedSource {
    val companies = portal.seed("companies.tsv")
    val products = portal.seed("products.tsv")
    val trades = portal.seed("trades.tsv")
    val articles = portal.seed("company-articles.tsv")
    val inquiries = mutableListOf<Inquiry>()
    val responses = mutableListOf<BuyingResponse>()
    /** Inquiry form keys issued to each session, with the inquiry each one was used for. */
    private val keys = mutableMapOf<String, Pair<String, Inquiry?>>()
    private var inquirySerial = 3000L

    init {
        get("/(zh|en)/products/cp/([1-9][0-9]*)/") {
            val product = product(groups[2], "cp") ?: return@get status(404)
            redirect("/${groups[1]}/company/${product["company"]}/products/${product["id"]}/" + query["media"]?.let { "?media=$it" }.orEmpty(), 302)
        }
        get("/(zh|en)/company/([1-9][0-9]*)/products/([1-9][0-9]*)/(?:specs/([1-9][0-9]*)/)?") {
            val product = product(groups[3], "cp")?.takeIf { it["company"] == groups[2] } ?: return@get status(404)
            val spec = groups[4].takeIf(String::isNotEmpty)?.let { product(it, "spec")?.takeIf { s -> s["parent"] == groups[3] } ?: return@get status(404) }
            html(productPage(groups[1], product, spec))
        }
        get("/(zh|en)/products/member/([1-9][0-9]*)/") {
            val lang = groups[1]
            val product = product(groups[2], "member") ?: return@get status(404)
            val company = product["company"].orEmpty().takeIf(String::isNotEmpty)?.let { " <a href=\"/$lang/company/$it/\">${esc(name(it, lang))}</a>" }.orEmpty()
            html("<html><body><div class=\"detail\"><h1>${esc(text(product, "title", lang))}</h1><p>${esc(text(product, "summary", lang))}$company</p>" +
                "<table><tr><th>${if (lang == "zh") "分类" else "Category"}</th><td>${esc(text(product, "category", lang))}</td></tr></table></div></body></html>")
        }
        get("/(zh|en)/company/([1-9][0-9]*)/(?:(about|contact|inquiry|news|knowledge)/(?:([a-z-]+)/)?)?") { showroom() }
        get("/(zh|en)/company/([1-9][0-9]*)/products/") { catalogue() }
        get("/(zh|en)/(rfq|supply)/([1-9][0-9]*)/") {
            val lang = groups[1]
            val trade = trades.firstOrNull { it["id"] == groups[3] && it["kind"] == groups[2] } ?: return@get status(404)
            val company = trade["company"].orEmpty().takeIf(String::isNotEmpty)?.let { "<p><a href=\"/$lang/company/$it/\">${esc(name(it, lang))}</a></p>" }.orEmpty()
            html("<html><body><div class=\"trade-detail\"><h1>${esc(text(trade, "title", lang))}</h1><p class=\"meta\">${trade["date"]} · ${trade["country"]}</p>" +
                "<table><tr><th>${if (lang == "zh") "数量" else "Quantity"}</th><td>${esc(text(trade, "quantity", lang))}</td></tr></table>" +
                "<div class=\"trade-body\">${paragraphs(text(trade, "body", lang))}</div>$company</div></body></html>")
        }
        get("/inquiry/") { inquiryForm() }
        post("/inquiry/") { sendInquiry() }
        get("/native/buying/") {
            val member = member ?: return@get redirect("/account/?lang=${query["lang"]}", 302)
            val request = trades.firstOrNull { it["id"] == query["id"] && it["kind"] == "rfq" } ?: return@get status(404)
            json(mapOf("allowed" to reviewed(member, request), "csrf" to session.csrf))
        }
        post("/native/buying/") {
            val member = signedIn()
            val request = trades.firstOrNull { it["id"] == query["id"] && it["kind"] == "rfq" } ?: return@post status(404)
            if (!csrfValid()) return@post status(400)
            if (!reviewed(member, request)) return@post status(403)
            val message = form["message"].orEmpty().trim()
            if (message.codePointCount(0, message.length) !in 20..5000) return@post json(mapOf("notice" to mapOf("error" to "20-5000")), 422)
            responses += BuyingResponse(request.getValue("id").toLong(), member.id, message)
            json(mapOf("status" to "submitted")).apply { headers += "x-hub-publication-status" to "pending" }
        }
    }

    /** The countries of the sourcing feeds (MarketArea hands on /native/countries/?scope=sourcing). */
    fun countries() = json(mapOf("codes" to (products + companies + trades).map { it.getValue("country") }.distinct().sorted()))

    /** A company article's body (HomeArea hands on /native/article-body/ requests that name a company). */
    fun companyArticle(call: Call): Reply {
        val lang = call.query["lang"].orEmpty()
        val article = articles.firstOrNull { it["id"] == call.query["id"] && it["company"] == call.query["company"] } ?: return status(404)
        return html("<html><body><div class=\"article-detail\"><h1>${esc(text(article, "title", lang))}</h1><div class=\"article-meta\">" +
            "${esc(name(article.getValue("company"), lang))} · ${article["date"]}</div><div class=\"article-body\">${paragraphs(text(article, "body", lang))}</div></div></body></html>")
    }

    /** A reviewed supplier is a verified member who owns a company; nobody answers their own company's request. */
    private fun reviewed(member: Member, request: Map<String, String>) = member.verified &&
        companies.any { it["owner"] == member.id.toString() && it["id"] != request["company"] }

    private fun product(id: String, kind: String) = products.firstOrNull { it["id"] == id && it["kind"] == kind }
    private fun company(id: String) = companies.firstOrNull { it["id"] == id }
    private fun text(row: Map<String, String>, field: String, lang: String) = row["${field}_$lang"].orEmpty()
    private fun name(company: String, lang: String) = company(company)?.let { text(it, "name", lang) }.orEmpty()
    private fun paragraphs(text: String) = text.split('|').filter(String::isNotEmpty).joinToString("") { "<p>${esc(it)}</p>" }

    override fun feedCards(call: Call): List<Pair<String, String>>? {
        val lang = call.query["lang"].orEmpty()
        val country = call.query["country"].orEmpty()
        fun card(key: String, path: String, title: String, byline: String, summary: String, row: Map<String, String>) = key to
            "<div class=\"stream-card\" data-stream-key=\"$key\" data-content-language=\"$lang\" data-country-code=\"${row["country"]}\">" +
            "<h3><a href=\"/$lang/$path\">${esc(title)}</a></h3><p class=\"home-byline\"><time>${row["date"].orEmpty()}</time> <span>${esc(byline)}</span></p>" +
            "<p>${esc(summary)}</p></div>"
        val cards = when (call.query["channel"]) {
            "products", "member" -> products.filter { it["kind"] == (if (call.query["channel"] == "member") "member" else "cp") }.map {
                val kind = if (it["kind"] == "cp") "product" else "member"
                card("$kind:${it["id"]}", "products/${if (kind == "product") "cp" else "member"}/${it["id"]}/", text(it, "title", lang), name(it["company"].orEmpty(), lang), text(it, "summary", lang), it)
            }
            "suppliers", "sellers" -> companies.filter { it["kind"] == call.query["channel"]!!.removeSuffix("s") }.map {
                card("${if (it["kind"] == "seller") "seller" else "company"}:${it["id"]}", "company/${it["id"]}/", text(it, "name", lang), text(it, "name", lang), text(it, "summary", lang), it)
            }
            "rfq", "supply" -> trades.filter { it["kind"] == call.query["channel"] }.map {
                card("${it["kind"]}:${it["id"]}", "${it["kind"]}/${it["id"]}/", text(it, "title", lang), name(it["company"].orEmpty(), lang), text(it, "quantity", lang), it)
            }
            else -> return null
        }
        return cards.filter { (_, html) -> country.isEmpty() || "data-country-code=\"$country\"" in html }
            .sortedByDescending { (_, html) -> Regex("<time>([^<]*)</time>").find(html)?.groupValues?.get(1) }
    }

    private fun productPage(lang: String, product: Map<String, String>, spec: Map<String, String>?): String {
        val company = product.getValue("company")
        val base = "/$lang/company/$company/products/${product["id"]}/"
        val shown = spec ?: product
        val specs = products.filter { it["kind"] == "spec" && it["parent"] == product["id"] }.joinToString("") {
            "<article><a href=\"${base}specs/${it["id"]}/\"><h3>${esc(text(it, "title", lang))}</h3></a></article>"
        }
        val id = product["id"]
        return "<html><body><div class=\"showroom-identity\"><h1>${esc(name(company, lang))}</h1></div><div class=\"cp56-detail\">" +
            "<p class=\"cp56-back\"><a href=\"/$lang/company/$company/products/\">${if (lang == "zh") "全部产品" else "All products"}</a></p>" +
            "<div class=\"cp56-overview\"><p class=\"cp56-eyebrow\">${esc(text(shown, "category", lang))}</p><h1>${esc(text(shown, "title", lang))}</h1><p class=\"meta\">${esc(shown["code"].orEmpty())}</p></div>" +
            "<section class=\"cp56-section\"><h2>${if (lang == "zh") "规格" else "Specifications"}</h2><div class=\"cp56-specs\">$specs</div></section>" +
            "<section class=\"cp56-section\"><h2>${if (lang == "zh") "产品介绍" else "Description"}</h2><p>${esc(text(shown, "summary", lang))}</p>" +
            "<table><tr><th>${if (lang == "zh") "产地" else "Origin"}</th><td>${shown["country"]}</td></tr></table></section>" +
            "<section class=\"cp56-section\" id=\"cp56-images\"><a href=\"https://images-one.example/cp/products/$id-1.jpg\"><img src=\"https://images-one.example/cp/products/$id-1.jpg\"><span>${esc(text(shown, "title", lang))}</span></a></section>" +
            "<section class=\"cp56-section\" id=\"cp56-documents\"><a href=\"https://images-one.example/cp/products/$id-sheet.pdf\">${if (lang == "zh") "产品说明书" else "Product sheet"}</a></section>" +
            "</div></body></html>"
    }

    /** The showroom frame around a company page's content. */
    private fun frame(lang: String, company: Map<String, String>, content: String): String {
        val home = "/$lang/company/${company["id"]}/"
        val nav = listOf("" to (if (lang == "zh") "首页" else "Home"), "about/company-profile/" to (if (lang == "zh") "公司简介" else "Profile"),
            "about/factory-team/" to (if (lang == "zh") "工厂团队" else "Factory and team"), "contact/" to (if (lang == "zh") "联系方式" else "Contact"))
        return "<html><body><div class=\"company-showroom\"><nav class=\"showroom-nav\">${nav.joinToString("") { "<a href=\"$home${it.first}\">${it.second}</a>" }}</nav>" +
            "<div class=\"showroom-identity\"><h1>${esc(text(company, "name", lang))}</h1><p class=\"showroom-summary\">${esc(text(company, "summary", lang))}</p>" +
            "<div class=\"showroom-facts\">${company.getValue("facts").split('|').joinToString("") { "<span>${esc(it)}</span>" }}</div></div>$content</div></body></html>"
    }

    private fun articleCard(lang: String, article: Map<String, String>) =
        "<article class=\"showroom-article-card\"><h3><a href=\"/$lang/company/${article["company"]}/articles/${article["id"]}/\">${esc(text(article, "title", lang))}</a></h3>" +
            "<p class=\"meta\">${esc(text(article, "body", lang).substringBefore('|'))}</p><time>${article["date"]}</time></article>"

    private fun productCard(lang: String, product: Map<String, String>, tag: String) =
        "<$tag class=\"showroom-product\"><h3><a href=\"/$lang/company/${product["company"]}/products/${product["id"]}/\">${esc(text(product, "title", lang))}</a></h3>" +
            "<span class=\"showroom-product-category\">${esc(text(product, "category", lang))}</span><p>${esc(text(product, "summary", lang))}</p></$tag>"

    private fun Call.showroom(): Reply {
        val lang = groups[1]
        val company = company(groups[2]) ?: return status(404)
        val home = "/$lang/company/${company["id"]}/"
        val own = articles.filter { it["company"] == company["id"] }
        val content = when (groups[3]) {
            "" -> {
                val items = products.filter { it["company"] == company["id"] && it["kind"] == "cp" }.take(4).joinToString("") { productCard(lang, it, "article") }
                "<section class=\"company-home-module\" data-company-module=\"products\"><h2>${if (lang == "zh") "产品" else "Products"}</h2>$items</section>" +
                    "<section class=\"company-home-module\" data-company-module=\"news\"><h2>${if (lang == "zh") "新闻" else "News"}</h2>" +
                    "<div class=\"company-home-heading\"><a href=\"${home}news/\">${if (lang == "zh") "更多" else "More"}</a></div>" +
                    own.filter { it["kind"] == "news" }.take(2).joinToString("") { articleCard(lang, it) } + "</section>" +
                    "<section class=\"company-home-module\" data-company-module=\"description\"><h2>${if (lang == "zh") "公司简介" else "About us"}</h2>" +
                    "<p class=\"company-home-summary\">${esc(text(company, "summary", lang))}</p>${paragraphs(text(company, "about", lang))}</section>"
            }
            "about" -> {
                val title = when (groups[4]) { "company-profile" -> if (lang == "zh") "公司简介" else "Profile"; "factory-team" -> if (lang == "zh") "工厂团队" else "Factory and team"; else -> return status(404) }
                "<article class=\"showroom-detail-card\"><h1>$title</h1>${paragraphs(text(company, "about", lang))}</article>"
            }
            "contact" -> "<section id=\"company-contact\"><h2>${if (lang == "zh") "联系方式" else "Contact"}</h2><dl><dt>${if (lang == "zh") "电话" else "Phone"}</dt>" +
                "<dd>${esc(company.getValue("phone"))}</dd><dt>${if (lang == "zh") "邮箱" else "Email"}</dt><dd>${esc(company.getValue("email"))}</dd></dl></section>"
            "inquiry" -> ""
            else -> {
                val q = query["q"].orEmpty()
                val found = own.filter { it["kind"] == groups[3] && (q.isEmpty() || text(it, "title", lang).contains(q, true)) }
                    .let { list -> if (query["sort"] == "old") list.sortedBy { it["date"] } else list.sortedByDescending { it["date"] } }
                val (page, pages, next) = paging(found.size, 2, "$home${groups[3]}/", listOf("category", "page", "q", "sort")) ?: return status(404)
                "<section class=\"showroom-article-panel\"><h2>${if (groups[3] == "news") (if (lang == "zh") "新闻" else "News") else (if (lang == "zh") "技术文章" else "Knowledge")}</h2>" +
                    "<span class=\"showroom-result-count\">${found.size}</span>${found.drop((page - 1) * 2).take(2).joinToString("") { articleCard(lang, it) }}" +
                    "<nav class=\"showroom-pagination\"><span>$page / $pages</span>$next</nav></section>"
            }
        }
        return html(frame(lang, company, content))
    }

    private fun Call.catalogue(): Reply {
        val lang = groups[1]
        val company = company(groups[2]) ?: return status(404)
        val home = "/$lang/company/${company["id"]}/"
        val own = products.filter { it["company"] == company["id"] && it["kind"] == "cp" }
        val category = query["category_id"] ?: "0"
        val q = query["q"].orEmpty()
        val found = own.filter { (category == "0" || it["category_id"] == category) && (q.isEmpty() || text(it, "title", lang).contains(q, true)) }
        val (page, pages, next) = paging(found.size, 3, "${home}products/", listOf("category_id", "page", "q", "subcategory_id")) ?: return status(404)
        val options = own.distinctBy { it["category_id"] }.joinToString("") { "<option value=\"${it["category_id"]}\">${esc(text(it, "category", lang))}</option>" }
        return html(frame(lang, company, "<section class=\"showroom-product-panel\"><form class=\"showroom-product-search\"><select name=\"category_id\"><option value=\"\">-</option>$options</select></form>" +
            "<div class=\"cp56-list-heading\"><span>${found.size} ${if (lang == "zh") "个产品" else "products"}</span></div>" +
            "<div class=\"showroom-product-grid\">${found.drop((page - 1) * 3).take(3).joinToString("") { productCard(lang, it, "div") }}</div>" +
            "<nav class=\"showroom-pagination\"><span>$page / $pages</span>$next</nav></section>"))
    }

    /** Page, page count and the Next link (same query, page + 1, names in [order]); null for a page past the end. */
    private fun Call.paging(count: Int, size: Int, path: String, order: List<String>): Triple<Int, Int, String>? {
        val page = query["page"]?.toIntOrNull() ?: 1
        val pages = maxOf(1, (count + size - 1) / size)
        if (page !in 1..pages) return null
        val next = if (page < pages) {
            val params = query + ("page" to (page + 1).toString())
            "<a href=\"$path?${order.filter { it in params }.joinToString("&amp;") { "$it=${java.net.URLEncoder.encode(params.getValue(it), "UTF-8").replace("+", "%20")}" }}\">Next</a>"
        } else ""
        return Triple(page, pages, next)
    }

    /** The company an inquiry to a target reaches, or null when the target does not exist. */
    private fun recipient(type: String, id: String): Long? = when (type) {
        "company" -> company(id)?.get("id")
        "cp_product" -> product(id, "cp")?.get("company")
        "member_product" -> product(id, "member")?.get("company")
        else -> trades.firstOrNull { it["id"] == id && it["kind"] == type }?.get("company")
    }?.let { it.toLongOrNull() ?: 0L }

    private fun Call.inquiryForm(): Reply {
        val lang = query["lang"].orEmpty()
        recipient(query["type"].orEmpty(), query["id"].orEmpty()) ?: return status(404)
        // One open key per session and target; a used key is replaced by a fresh one.
        val scope = "${session.id}:${member?.id}:${query["type"]}:${query["id"]}"
        val key = keys.entries.firstOrNull { it.value.first == scope && it.value.second == null }?.key ?: token(24).also { keys[it] = scope to null }
        val guest = member == null
        val fields = "<input type=\"hidden\" name=\"csrf\" value=\"${session.csrf}\"><input type=\"hidden\" name=\"${if (guest) "submission_key" else "key"}\" value=\"$key\">" +
            (if (guest) "<input name=\"contact_name\"><input name=\"email\"><input type=\"checkbox\" name=\"contact_consent\" value=\"1\"><input name=\"website\">"
            else "<input type=\"checkbox\" name=\"kh_consent\" value=\"1\">") +
            "<textarea name=\"body\" minlength=\"20\" maxlength=\"10000\"></textarea><button>${if (lang == "zh") "发送" else "Send"}</button>"
        val form = "<form method=\"post\" action=\"\">$fields</form>"
        return html("<html><body>${if (guest) "<div id=\"online-inquiry\">$form</div>" else form}</body></html>")
    }

    private fun Call.sendInquiry(): Reply {
        val type = query["type"].orEmpty()
        val company = recipient(type, query["id"].orEmpty()) ?: return status(404)
        if (!csrfValid()) return status(400)
        val guest = member == null
        val key = form[if (guest) "submission_key" else "key"].orEmpty()
        val issued = keys[key]?.takeIf { it.first == "${session.id}:${member?.id}:$type:${query["id"]}" } ?: return status(403)
        val body = form["body"].orEmpty().trim()
        // A key already used answers with that inquiry's receipt when the same body comes again.
        val inquiry = issued.second?.also { if (it.body != body) return status(409) } ?: run {
            val name = form["contact_name"].orEmpty().trim()
            val email = form["email"].orEmpty().trim()
            if (body.codePointCount(0, body.length) !in 20..10000) return status(422)
            if (guest && (form["contact_consent"] != "1" || name.isEmpty() || !Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email))) return status(422)
            Inquiry(++inquirySerial, type, query.getValue("id").toLong(), company, query["lang"].orEmpty(), member?.id, if (guest) name else member!!.name,
                if (guest) email else member!!.email, body, key).also { inquiries += it; keys[key] = issued.first to it }
        }
        return if (guest) html("<html><body><div id=\"online-inquiry\"><p role=\"status\">${if (inquiry.lang == "zh") "询盘已提交" else "Your inquiry has been submitted"}</p></div></body></html>")
        else redirect("/supplier/inquiries.php?id=${inquiry.id}")
    }
}
