/*
 * Turns supplier-console HTML pages, parsed with Jsoup, into editable drafts of company sections,
 * website settings, article lists and article forms, and builds the POST field maps sent back for
 * them. Each editable page is read twice: once to build the draft the user edits, and again just
 * before submitting. The matching *Fields function then compares the edited draft with the fresh
 * one and throws ManagementConflict if identity, version, fingerprint or field sets differ.
 * Otherwise it merges the edited values with hidden values taken from the fresh page. The receipt
 * functions then check the reply's status and redirect location, or its JSON body for buying
 * requests.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Holds no mutable state, so parsing and field building depend only on the HTML, drafts and
 * arguments passed in.
 */
object ManagementContracts {
    const val sitePath = "/supplier/site.php?lang=zh"

    /**
     * Rejects any section other than the two allowed ones with IllegalArgumentException; company()
     * calls it only for this check and discards the path.
     */
    fun companyPath(section: String) = section.also {
        require(it == "profile" || it == "introduction")
    }.let { "/supplier/company.php?lang=zh&section=$it" }

    /**
     * The id picks the mode: -1 builds a list URL, 0 a compose URL and a positive id an edit URL.
     * For example, ("news", "en", page = 2) gives "/supplier/news.php?lang=en&page=2&q=&status=",
     * and ("news", "en", id = 7) gives "/supplier/news.php?lang=en&edit=7". HttpUrl does the query
     * encoding, and the origin is stripped again so only the path and query are returned.
     */
    fun articlePath(kind: String, lang: String, page: Int = 1, query: String = "", status: String = "", id: Long = -1): String {
        require(kind == "news" || kind == "knowledge")
        require(lang == "zh" || lang == "en")
        require(page in 1..100_000 && query.length <= 100 && status in setOf("", "draft", "pending", "published", "rejected") && id >= -1)
        return "$ORIGIN/supplier/$kind.php".toHttpUrl().newBuilder()
            .addQueryParameter("lang", lang).apply {
                if (id >= 0) addQueryParameter(if (id == 0L) "compose" else "edit", if (id == 0L) "1" else id.toString())
                else addQueryParameter("page", page.toString()).addQueryParameter("q", query).addQueryParameter("status", status)
            }.build()
            .let { "${it.encodedPath}?${it.encodedQuery}" }
    }

    fun buyingPath(id: Long, lang: String): String {
        require(id > 0 && (lang == "zh" || lang == "en"))
        return "/native/buying/?lang=$lang&id=$id"
    }

    fun buyingId(url: String): Long {
        val found = Regex("^https://portal\\.example/(zh|en)/rfq/([1-9][0-9]{0,14})/$").matchEntire(url)
            ?: throw IllegalArgumentException("Invalid buying request")
        return found.groupValues[2].toLong()
    }

    /**
     * Keys are form field names, and insertion order fixes the order of profile fields in a draft;
     * keys with no matching element in the form are skipped.
     */
    private val profileLabels = linkedMapOf(
        "name" to "企业公开名称 / Public name", "company_type" to "企业类型 / Company type",
        "country" to "国家地区 / Country", "address" to "地址 / Address", "website" to "HTTPS网站 / Website",
        "contact_email" to "联系邮箱 / Email", "contact_phone" to "联系电话 / Phone", "legal_name" to "法定名称 / Legal name",
        "registration_number" to "登记编号（私有） / Registration (private)", "brand_name" to "品牌 / Brand",
        "service_markets" to "服务市场 / Markets", "main_categories" to "主营代码 / Category codes", "livestock_types" to "畜种 / Livestock"
    )
    private val introLabels = linkedMapOf(
        "description" to "企业介绍 / Introduction", "solutions" to "解决方案 / Solutions",
        "factory_intro" to "工厂及团队 / Factory and team", "certifications" to "公开资质说明 / Public qualifications",
        "installation_support" to "安装服务 / Installation", "after_sales" to "售后服务 / After sales",
        "contact_body" to "联系介绍 / Contact introduction"
    )

    fun csrf(html: String) = Contracts.csrf(html)

    /**
     * Exactly one input, textarea or select must carry the name, and hidden, file and password
     * inputs are refused. Option values must be unique and number at most 1000.
     */
    private fun field(form: Element, name: String, label: String, defaultMax: Int, min: Int = 0, required: Boolean = false): EditorField {
        val elements = form.select("input[name=$name],textarea[name=$name],select[name=$name]")
        require(elements.size == 1)
        val e = elements.single()
        require(e.attr("type") !in setOf("hidden", "file", "password"))
        val options = e.select("option").map { it.attr("value") to it.text() }
        require(options.size <= 1000 && options.distinctBy { it.first }.size == options.size)
        // A select with no selected option falls back to its first option, or to an empty string
        // if it has none; a textarea keeps its whole raw text.
        val value = when (e.tagName()) {
            "select" -> e.selectFirst("option[selected]")?.attr("value") ?: options.firstOrNull()?.first.orEmpty()
            "textarea" -> e.wholeText()
            else -> e.attr("value")
        }
        // A missing or non-numeric maxlength, such as "abc", falls back to defaultMax; either way
        // the result must lie in 1..100000.
        val max = e.attr("maxlength").toIntOrNull() ?: defaultMax
        require(max in 1..100_000)
        // Rich content keeps its raw markup as the wire value; the editor shows only its text.
        val rich = value.startsWith("<!--swyhub:rich:v1-->")
        // The last two arguments carry the raw markup only for rich content and are null
        // otherwise; values() relies on this to tell rich fields apart.
        return EditorField(
            name, label, if (rich) RichDocument.text(value) else value, max, min,
            required || e.hasAttr("required"), e.tagName() == "textarea", options,
            e.attr("type").ifEmpty { "text" }, value.takeIf { rich }, value.takeIf { rich }
        )
    }

    /**
     * Throws unless exactly one input has the name, so a missing or duplicated hidden field stops
     * parsing.
     */
    private fun value(form: Element, name: String): String {
        val elements = form.select("input[name=$name]")
        require(elements.size == 1)
        return elements.single().attr("value")
    }

    // Accepts only POST forms that submit to the same page and carry exactly one CSRF token.
    private fun formSafe(form: Element) {
        require(form.tagName() == "form" && form.attr("method").equals("post", true) && form.attr("action").isEmpty())
        val tokens = form.select("input[name=csrf]")
        // The token must also be exactly 48 lowercase hex characters; uppercase letters or any
        // other length fail.
        require(tokens.size == 1 && tokens.single().attr("value").matches(Regex("[a-f0-9]{48}")))
    }

    /**
     * Links in the company switch are reduced to distinct ids, so /zh/company/5/ and
     * /en/company/5/ both give 5. No id, two different ids or a blank breadcrumb name all throw.
     */
    fun owner(doc: Element): ManagedCompany {
        val ids = doc.select(".console-center-switch a[href]")
            .mapNotNull { Regex("^/(?:zh|en)/company/([1-9][0-9]*)/$").matchEntire(it.attr("href"))?.groupValues?.get(1)?.toLong() }
            .distinct()
        val name = doc.selectFirst(".console-breadcrumb span[aria-current=page]")?.text().orEmpty()
        if (ids.size != 1 || name.isBlank()) throw IllegalArgumentException("Company management unavailable")
        return ManagedCompany(ids.single(), name)
    }

    fun company(html: String, section: String): CompanyDraft {
        companyPath(section)
        val doc = Jsoup.parse(html)
        val forms = doc.select("form#company-editor")
        require(forms.size <= 1)
        // With no editor form, the page must offer exactly one form with an enabled start button.
        // The returned draft can only start, and its company is null if owner() fails on this
        // page.
        if (forms.isEmpty()) {
            val start = doc.select("form").filter { it.selectFirst("button[name=action][value=start]:not([disabled])") != null }
            require(start.size == 1) { "Company form unavailable" }
            formSafe(start.single())
            return CompanyDraft(section, runCatching { owner(doc) }.getOrNull(), canStart = true)
        }
        val form = forms.single()
        formSafe(form)
        require(value(form, "section") == section)
        val id = value(form, "draft_id").toLong()
        val version = value(form, "version").toLong()
        val fingerprint = value(form, "public_fingerprint")
        val language = value(form, "content_language")
        // Hidden values must be well formed: positive ids and versions, a 64-character lowercase
        // hex fingerprint, and a language tag like "en" or "zh-Hans".
        require(id > 0 && version > 0 && fingerprint.matches(Regex("[a-f0-9]{64}")) && language.matches(Regex("[a-z]{2,3}(?:-[a-zA-Z0-9]{2,8})?")))
        val labels = if (section == "profile") profileLabels else introLabels
        // When there is no maxlength, introduction fields default to 30000 characters and profile
        // fields to 1000.
        val fields = labels.mapNotNull { (name, label) ->
            if (form.select("input[name=$name],textarea[name=$name],select[name=$name]").isEmpty()) null
            else field(form, name, label, if (section == "introduction") 30_000 else 1_000)
        }
        require(fields.isNotEmpty() && fields.map { it.name }.distinct().size == fields.size)
        // A disabled fieldset removes all actions; otherwise only enabled buttons whose value is
        // save or submit count.
        val actions = if (form.selectFirst("fieldset[disabled]") != null) emptySet() else form.select("button[name=action]:not([disabled])")
            .map { it.attr("value") }.filter { it == "save" || it == "submit" }.toSet()
        return CompanyDraft(section, owner(doc), id, version, fingerprint, language, actions = actions, fields = fields)
    }

    @Throws(ManagementConflict::class)
    fun values(edited: List<EditorField>, fresh: List<EditorField>): Map<String, String> {
        if (edited.map { it.name }.toSet() != fresh.map { it.name }.toSet()) throw ManagementConflict()
        return fresh.associate { current ->
            val selected = edited.single { it.name == current.name }
            var value = selected.value
            require(!current.required || value.isNotBlank())
            // Counts code points rather than chars, so "ab😀" counts as 3 even though its length is
            // 4.
            val count = value.codePointCount(0, value.length)
            require(count in current.min..current.max)
            if (current.options.isNotEmpty()) require(value in current.options.map { it.first })
            // A rich field may be sent only if its original markup still matches the fresh page
            // and the structure is preserved. Its shown text must also equal the text of its
            // markup; the markup, not the text, is then submitted.
            if (selected.wireValue != null) {
                if (selected.originalWireValue != current.originalWireValue || current.wireValue == null ||
                    !RichDocument.preservesStructure(selected.wireValue, current.wireValue) || value != RichDocument.text(selected.wireValue)
                ) throw ManagementConflict()
                require(RichDocument.safeToSubmit(selected.wireValue))
                value = selected.wireValue
            } else if (current.wireValue != null) throw ManagementConflict()
            // Checked after any rich markup has replaced the text, so the 60000 byte UTF-8 limit
            // applies to what is actually sent.
            if (current.multiline) require(value.toByteArray().size <= 60_000)
            current.name to value
        }
    }

    /**
     * Start needs only the action. Save and submit also need the same draft, version, fingerprint
     * and language as the fresh page, which must still offer that action.
     */
    fun companyFields(edited: CompanyDraft, fresh: CompanyDraft, action: String): Map<String, String> {
        require(action in setOf("start", "save", "submit"))
        if (edited.section != fresh.section || edited.company != fresh.company) throw ManagementConflict()
        if (action == "start") {
            check(fresh.canStart && edited.canStart)
            return mapOf("action" to action)
        }
        if (edited.id != fresh.id || edited.version != fresh.version || edited.fingerprint != fresh.fingerprint ||
            edited.contentLanguage != fresh.contentLanguage || action !in fresh.actions
        ) throw ManagementConflict()
        // The hidden values come from the fresh draft and sit on the right of +, so they override
        // any edited field with the same key.
        return values(edited.fields, fresh.fields) + mapOf(
            "action" to action, "draft_id" to fresh.id.toString(), "version" to fresh.version.toString(),
            "public_fingerprint" to fresh.fingerprint, "content_language" to fresh.contentLanguage,
            "section" to fresh.section
        )
    }

    /**
     * The form is the one with a template select. It must not contain modules[] inputs, and all
     * five labelled fields must be present, since field() requires each one.
     */
    fun website(html: String): WebsiteDraft {
        val doc = Jsoup.parse(html)
        val forms = doc.select("form").filter { it.selectFirst("select[name=template]") != null }
        require(forms.size == 1)
        val form = forms.single()
        formSafe(form)
        val version = value(form, "version").toLong()
        require(version >= 0 && form.select("input").none { it.attr("name") == "modules[]" })
        val labels = linkedMapOf(
            "template" to "网站模板 / Template", "language" to "默认语言 / Default language",
            "color" to "品牌颜色 / Brand color", "seo_title" to "页面标题 / Page title",
            "seo_description" to "页面介绍 / Description"
        )
        // Only history forms with an enabled restore button count, and each must carry the same
        // version as the main form or parsing fails.
        val revisions = doc.select(".site-history form")
            .filter { it.selectFirst("button[name=action][value=restore]:not([disabled])") != null }.map { item ->
                formSafe(item)
                require(value(item, "version").toLong() == version)
                val id = value(item, "revision").toLong()
                require(id > 0)
                WebsiteRevision(id, item.selectFirst("span")?.text().orEmpty())
            }
        require(revisions.size <= 100 && revisions.distinctBy { it.id }.size == revisions.size)
        return WebsiteDraft(
            owner(doc), version, labels.map { (name, label) -> field(form, name, label, if (name == "seo_description") 300 else 190) },
            doc.selectFirst("form#site-publish") != null && version > 0, revisions
        )
    }

    fun websiteFields(edited: WebsiteDraft, fresh: WebsiteDraft, publish: Boolean): Map<String, String> {
        if (edited.company != fresh.company || edited.version != fresh.version) throw ManagementConflict()
        val fields = values(edited.fields, fresh.fields)
        // The colour must be # followed by six hex digits, such as #1A2b3C.
        require(fields.getValue("color").matches(Regex("#[a-fA-F0-9]{6}")))
        if (publish) {
            // Publishing is refused if the edited values differ from those on the fresh page, so
            // unsaved edits are never published. Only the action and version are sent.
            if (!fresh.canPublish || fields != values(fresh.fields, fresh.fields)) throw ManagementConflict()
            return mapOf("action" to "publish", "version" to fresh.version.toString())
        }
        return fields + mapOf("action" to "save", "version" to fresh.version.toString())
    }

    fun restoreFields(edited: WebsiteDraft, fresh: WebsiteDraft, revision: Long): Map<String, String> {
        // The revision must still be listed on the fresh page, and the version must not have
        // moved.
        if (edited.company != fresh.company || edited.version != fresh.version || revision <= 0 || fresh.revisions.none { it.id == revision }) throw ManagementConflict()
        return mapOf("action" to "restore", "version" to fresh.version.toString(), "revision" to revision.toString())
    }

    fun articles(html: String, kind: String): CompanyArticlePage {
        // Called only to reject an unknown kind.
        articlePath(kind, "zh")
        val doc = Jsoup.parse(html)
        val lists = doc.select(".company-article-list")
        require(lists.size == 1)
        val list = lists.single()
        val company = owner(doc)
        val summary = list.children().firstOrNull { it.tagName() == "p" && it.hasClass("muted") }?.text().orEmpty()
        // The first two numbers in the muted summary give the position: "3 / 12" gives page 3 of
        // 12 pages.
        val match = Regex("([0-9]+)\\s*/\\s*([0-9]+)").find(summary)
            ?: throw IllegalStateException("Company paging unavailable")
        val page = match.groupValues[1].toInt()
        val pages = match.groupValues[2].toInt()
        require(page in 1..pages && pages <= 100_000)
        val rows = list.select("tr[data-company-article]").map { row ->
            val id = row.attr("data-company-article").toLong()
            // Each row needs exactly 8 cells. Cell 0 holds the fingerprint input, cell 2 the order
            // input, cell 3 the content link and cell 7 the edit link.
            val cells = row.children().filter { it.tagName() == "td" }
            require(id > 0 && cells.size == 8)
            val href = cells[3].selectFirst("a[href]")?.attr("href").orEmpty()
            val contentUrl = if (href.isEmpty()) "" else Contracts.contentUrl(href)
            require(contentUrl.isEmpty() || contentUrl.matches(Regex("^https://portal\\.example/(?:zh|en)/company/${company.id}/articles/$id/$")))
            val fingerprint = cells[0].select("input").firstOrNull { it.attr("name") == "fingerprint[$id]" }?.attr("value").orEmpty()
            require(fingerprint.isEmpty() || fingerprint.matches(Regex("[a-f0-9]{64}")))
            // A row without an order input gets 0, but a non-numeric value throws
            // NumberFormatException.
            val order = cells[2].select("input").firstOrNull { it.attr("name") == "order[$id]" }?.attr("value")?.toInt() ?: 0
            require(order in 0..999_999)
            CompanyArticleRow(
                id, cells[3].text(), cells[4].text(), cells[5].text(), cells[6].text(), contentUrl,
                cells[7].select("a[href]").any { it.attr("href") == "/supplier/$kind.php?edit=$id" },
                fingerprint, order
            )
        }
        // A page holds at most 20 unique rows. An empty page is accepted only if it shows the
        // empty marker.
        require(rows.size <= 20 && rows.distinctBy { it.id }.size == rows.size)
        require(rows.isNotEmpty() || list.selectFirst(".company-article-empty") != null)
        return CompanyArticlePage(
            company, rows, page, pages, summary,
            list.select(".company-article-heading a[href]").any { it.attr("href") == "/supplier/$kind.php?compose=1" },
            list.selectFirst(".company-article-batch button[name=action][value=order]:not([disabled])") != null
        )
    }

    /**
     * Every selected row must exist on both pages and be editable on the fresh one. It must also
     * have a non-empty fingerprint that has not changed. Ids are sorted first, so {9, 4} is sent
     * as selected[0]=4 and selected[1]=9.
     */
    fun batchFields(edited: CompanyArticlePage, fresh: CompanyArticlePage, action: String, selected: Set<Long>, orders: Map<Long, Int>): Map<String, String> {
        require(action == "order" || action == "delete")
        require(selected.size in 1..100 && orders.keys.all { it in selected })
        if (!fresh.canBatch || edited.company != fresh.company) throw ManagementConflict()
        return buildMap {
            put("action", action)
            selected.sorted().forEachIndexed { index, id ->
                val before = edited.rows.singleOrNull { it.id == id } ?: throw ManagementConflict()
                val after = fresh.rows.singleOrNull { it.id == id } ?: throw ManagementConflict()
                if (!after.editable || before.fingerprint.isEmpty() || before.fingerprint != after.fingerprint) throw ManagementConflict()
                put("selected[$index]", id.toString())
                put("fingerprint[$id]", after.fingerprint)
                if (action == "order") {
                    // For the order action every selected id needs an order; extra keys in orders
                    // were already rejected above.
                    val order = orders[id] ?: throw IllegalArgumentException("Missing order")
                    require(order in 0..999_999)
                    put("order[$id]", order.toString())
                }
            }
        }
    }

    /**
     * A relative location is resolved against ORIGIN. The target must stay on the same host over
     * https on port 443, with no credentials or fragment. It must have exactly page, q and status,
     * each once and equal to the given values. For example, "/supplier/news.php?page=2&q=&status="
     * matches page 2 with an empty query and status, but an added lang parameter fails.
     */
    fun batchReceipt(reply: HttpReply, kind: String, page: Int, query: String, status: String): Boolean {
        if (reply.status != 303) return false
        val resolved = runCatching {
            (if (reply.location.startsWith('/')) "$ORIGIN${reply.location}" else reply.location).toHttpUrl()
        }.getOrNull()
        resolved ?: return false
        return resolved.scheme == "https" && resolved.host == ORIGIN.toHttpUrl().host && resolved.port == 443 &&
            resolved.username.isEmpty() && resolved.password.isEmpty() && resolved.fragment == null &&
            resolved.encodedPath == "/supplier/$kind.php" && resolved.queryParameterNames == setOf("page", "q", "status") &&
            resolved.queryParameterNames.all { resolved.queryParameterValues(it).size == 1 } &&
            resolved.queryParameter("page") == page.toString() &&
            resolved.queryParameter("q") == query && resolved.queryParameter("status") == status
    }

    fun article(html: String, kind: String, id: Long): CompanyArticleForm {
        articlePath(kind, "zh", id = id)
        val doc = Jsoup.parse(html)
        val forms = doc.select(".company-article-compose form.company-article-editor")
        require(forms.size == 1)
        val form = forms.single()
        formSafe(form)
        // An edit form must carry edit_save, the same article id and a 64-character hex
        // fingerprint. Otherwise the form must have neither input, and the fingerprint stays
        // empty.
        val fingerprint = if (id > 0) {
            require(value(form, "action") == "edit_save" && value(form, "article_id") == id.toString())
            value(form, "fingerprint").also { require(it.matches(Regex("[a-f0-9]{64}"))) }
        } else {
            require(form.select("input[name=action],input[name=article_id]").isEmpty())
            ""
        }
        // The numbers are the maximum used when there is no maxlength and the minimum length in
        // code points. For example, the body needs 100 to 30000 characters.
        val fields = listOf(
            field(form, "category", "分类 / Category", 100, required = true),
            field(form, "title", "标题 / Title", 300, 10, true),
            field(form, "author", "作者 / Author", 190, 1, true),
            field(form, "description", "描述 / Description", 500),
            field(form, "body", "正文 / Body", 30_000, 100, true)
        )
        require(fields.first().options.isNotEmpty())
        return CompanyArticleForm(owner(doc), kind, id, fingerprint, fields)
    }

    fun articleFields(edited: CompanyArticleForm, fresh: CompanyArticleForm): Map<String, String> {
        if (edited.company != fresh.company || edited.kind != fresh.kind || edited.id != fresh.id || edited.fingerprint != fresh.fingerprint) throw ManagementConflict()
        // New articles send only the field values; edits also send the fresh page's action, id and
        // fingerprint.
        return values(edited.fields, fresh.fields) + if (fresh.id > 0) mapOf(
            "action" to "edit_save", "article_id" to fresh.id.toString(), "fingerprint" to fresh.fingerprint
        ) else emptyMap()
    }

    /**
     * Only a relative location passes. It may be the bare path or carry a section with an optional
     * tab, such as ?section=introduction&intro_tab=after_sales, or a content_language of en or zh.
     */
    fun companyReceipt(reply: HttpReply) = reply.status == 303 &&
        reply.location.matches(Regex("^/supplier/company\\.php(?:\\?(?:section=(?:profile|introduction)(?:&intro_tab=[a-z_]+)?|content_language=(?:en|zh))?)?$"))
    fun siteReceipt(reply: HttpReply) = reply.status == 303 && reply.location == "/supplier/site.php"
    /**
     * The redirect may be relative or prefixed with ORIGIN.
     */
    fun articleReceipt(reply: HttpReply, kind: String) =
        reply.status == 303 && (reply.location == "/supplier/$kind.php?submitted=1" || reply.location == "$ORIGIN/supplier/$kind.php?submitted=1")

    fun publication(reply: HttpReply): ManagementReceipt {
        // A missing or empty header becomes "received"; any value outside the listed ones throws.
        val value = reply.headers["x-hub-publication-status"].orEmpty()
        require(value.isEmpty() || value == "published" || value == "pending" || value == "verification" || value == "rejected")
        return ManagementReceipt(value.ifEmpty { "received" })
    }

    fun buyingAllowed(body: String): Boolean {
        val json = JSONObject(body)
        // allowed must be a real JSON boolean, so the string "true" fails. A missing csrf makes
        // getString throw JSONException.
        require(json.get("allowed") is Boolean && json.getString("csrf").matches(Regex("[a-f0-9]{48}")))
        return json.getBoolean("allowed")
    }

    fun buyingMessage(value: String): String {
        // Trims first, so surrounding whitespace neither counts toward the 20 to 5000 code points
        // nor is sent.
        val trimmed = value.trim()
        require(trimmed.codePointCount(0, trimmed.length) in 20..5_000)
        return trimmed
    }

    /**
     * A non-JSON body or a missing status key throws rather than returning false.
     */
    fun buyingReceipt(reply: HttpReply): Boolean =
        reply.status == 200 && JSONObject(reply.body).get("status") == "submitted"
}
