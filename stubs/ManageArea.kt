/*
 * The stand-in for the portal: the inquiry mailbox and company management. The
 * mailbox lists the inquiries a member's company received and those the member sent (the ones the
 * sourcing area stores, plus seed/inquiries.tsv), opens one with a csrf token per form, and takes
 * replies, status changes and assignments. Each company (seed/companies.tsv) keeps its profile and
 * introduction drafts with versions and fingerprints, its website draft with saved revisions and the
 * published copy, and its news and technical articles (seed/company-articles.tsv) with order, review
 * status and uploaded attachments. Writes answer with the 303 Locations the client checks.
 */
package com.dorvaren.stub

import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class CompanySection(val draft: Long, var version: Long, val values: MutableMap<String, String>, var status: String = "published")
class SiteRevision(val id: Long, val time: String, val values: Map<String, String>)
class CompanySite(var version: Long, val values: MutableMap<String, String>, var published: Map<String, String>, val revisions: MutableList<SiteRevision>)
class CompanyRecord(val id: Long, val owner: Int, val sections: Map<String, CompanySection>, val site: CompanySite) {
    val name get() = sections.getValue("profile").values.getValue("name")
}
class Attachment(val name: String, val type: String, val size: Int)
class ManagedArticle(
    val id: Long, val company: Long, val kind: String, var category: String, var title: String, var author: String,
    var description: String, var body: String, var status: String, var order: Int, var updated: String,
    val files: MutableList<Attachment> = mutableListOf(),
)
class InquiryThread(var status: String = "open", var assignee: String = "", val messages: MutableList<Pair<String, String>> = mutableListOf())

const val RICH = "<!--swyhub:rich:v1-->"
val PROFILE_FIELDS = listOf("name", "company_type", "country", "address", "website", "contact_email", "contact_phone", "legal_name",
    "registration_number", "brand_name", "service_markets", "main_categories", "livestock_types")
val INTRO_FIELDS = listOf("description", "solutions", "factory_intro", "certifications", "installation_support", "after_sales", "contact_body")
val SITE_FIELDS = listOf("template", "language", "color", "seo_title", "seo_description")
val ARTICLE_FIELDS = listOf("category", "title", "author", "description", "body")

class ManageArea(portal: Portal) : Area(portal) {
    private var serial = 100L
    val companies = portal.seed("companies.tsv").associate { row ->
        val id = row.getValue("id").toLong()
        val profile = PROFILE_FIELDS.associateWith { "" }.toMutableMap() + mapOf("name" to row.getValue("name_zh"), "company_type" to row.getValue("kind"),
            "country" to row.getValue("country"), "contact_email" to row.getValue("email"), "contact_phone" to row.getValue("phone"),
            "legal_name" to row.getValue("name_zh"), "brand_name" to row.getValue("name_en"))
        val intro = INTRO_FIELDS.associateWith { "" } + mapOf("solutions" to row.getValue("summary_zh"),
            "description" to RICH + row.getValue("about_zh").split('|').joinToString("") { "<p>${esc(it)}</p>" })
        val site = mapOf("template" to "classic", "language" to "zh", "color" to "#d92d32", "seo_title" to row.getValue("name_zh"), "seo_description" to row.getValue("summary_zh"))
        id to CompanyRecord(id, row.getValue("owner").toIntOrNull() ?: 0, mapOf("profile" to CompanySection(++serial, 1, profile.toMutableMap()),
            "introduction" to CompanySection(++serial, 1, intro.toMutableMap())), CompanySite(1, site.toMutableMap(), site, mutableListOf(SiteRevision(++serial, "2025-01-02 09:00:00", site))))
    }.toMutableMap()
    val articles = portal.seed("company-articles.tsv").mapIndexed { index, row ->
        ManagedArticle(row.getValue("id").toLong(), row.getValue("company").toLong(), row.getValue("kind"), if (row["kind"] == "news") "企业新闻" else "技术文章",
            row.getValue("title_zh"), "编辑部", "", row.getValue("body_zh").replace('|', '\n'), "published", index, row.getValue("date"))
    }.toMutableList()
    val threads = mutableMapOf<Long, InquiryThread>()
    /** The csrf token of each mailbox form, by session, inquiry and action. */
    private val formTokens = mutableMapOf<String, String>()
    private val seeded by lazy {
        portal.area<SourcingArea>().inquiries.addAll(0, portal.seed("inquiries.tsv").map {
            Inquiry(it.getValue("id").toLong(), it.getValue("type"), it.getValue("target").toLong(), it.getValue("company").toLong(), "zh",
                it.getValue("member").toIntOrNull(), it.getValue("name"), it.getValue("email"), it.getValue("body"), "")
        })
    }

    init {
        get("/supplier/inquiries.php") { mailbox() }
        post("/supplier/inquiries.php") { mailboxAction() }
        get("/supplier/company.php") { companyPage() }
        post("/supplier/company.php") { companySave() }
        get("/supplier/site.php") { sitePage() }
        post("/supplier/site.php") { siteSave() }
        get("/supplier/(news|knowledge)\\.php") { if (query["compose"] != null || query["edit"] != null) articleEditor() else articleList() }
        post("/supplier/(news|knowledge)\\.php") { if (query["compose"] != null || query["edit"] != null) articleSave() else articleBatch() }
    }

    private fun Call.account(): Member = member ?: throw Halt(redirect("/account/?lang=zh", 302))
    private fun own(member: Member) = companies.values.firstOrNull { it.owner == member.id }
    private fun Call.company(): CompanyRecord = own(account()) ?: throw Halt(status(403))
    private fun Call.checked() { if (!csrfValid()) throw Halt(status(403)) }
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun fingerprint(vararg values: Any): String = sha256(values.joinToString("\u0000"))

    private fun hidden(name: String, value: Any) = "<input type=\"hidden\" name=\"$name\" value=\"${esc(value.toString())}\">"
    private fun Call.csrf() = hidden("csrf", session.csrf)

    /** A console page: the company switch and breadcrumb that name the owner, then [content]. */
    private fun console(company: CompanyRecord?, content: String) = html("<html><body>" + (company?.let {
        "<div class=\"console-center-switch\"><a href=\"/zh/company/${it.id}/\">${esc(it.name)}</a></div><nav class=\"console-breadcrumb\"><span aria-current=\"page\">${esc(it.name)}</span></nav>"
    } ?: "") + content + "</body></html>")

    /** An editable field: a select with [options], a textarea when [long], otherwise an input. */
    private fun field(name: String, value: String, max: Int, long: Boolean = false, options: List<Pair<String, String>> = emptyList(), required: Boolean = false): String {
        val attributes = "name=\"$name\"" + (if (required) " required" else "")
        return "<label>$name " + when {
            options.isNotEmpty() -> "<select $attributes>" + options.joinToString("") { (key, label) -> "<option value=\"$key\"${if (key == value) " selected" else ""}>${esc(label)}</option>" } + "</select>"
            long -> "<textarea $attributes maxlength=\"$max\">${esc(value)}</textarea>"
            else -> "<input $attributes maxlength=\"$max\" value=\"${esc(value)}\">"
        } + "</label>"
    }

    // The mailbox.

    private fun Call.visible(member: Member) = seeded.let { portal.area<SourcingArea>().inquiries.filter { it.company == own(member)?.id || it.member == member.id } }

    private fun Call.mailbox(): Reply {
        val member = account()
        val all = visible(member).sortedByDescending { it.id }
        query["id"]?.let { id -> return record(member, all.firstOrNull { it.id.toString() == id && it.member != null } ?: return status(404)) }
        query["guest"]?.let { id ->
            val inquiry = all.firstOrNull { it.id.toString() == id && it.member == null } ?: return status(404)
            return html("<html><body><div class=\"inquiry-inbox\"><article class=\"card\"><h2>${esc(inquiry.name)}</h2><a href=\"mailto:${esc(inquiry.email)}\">${esc(inquiry.email)}</a>" +
                "<div class=\"inquiry-body\">${esc(inquiry.body)}</div><p class=\"meta\">${inquiry.type} ${inquiry.target}</p></article></div></body></html>")
        }
        val pages = maxOf(1, (all.size + 19) / 20)
        val page = minOf(query["page"]?.toIntOrNull() ?: 1, pages)
        val rows = all.drop((page - 1) * 20).take(20).joinToString("") {
            "<article class=\"card\"><a href=\"/supplier/inquiries.php?${if (it.member == null) "guest" else "id"}=${it.id}\">#${it.id}</a>" +
                "<div class=\"inquiry-body\">${esc(it.body)}</div><p class=\"meta\">${esc(it.name)} · ${threads[it.id]?.status ?: "open"}</p></article>"
        }
        val nav = listOfNotNull((page - 1).takeIf { it > 0 }, (page + 1).takeIf { it <= pages }).joinToString("") { "<a href=\"?page=$it\">$it</a>" }
        return html("<html><body><div class=\"inquiry-inbox\"><p class=\"meta\">${all.size} 条询盘</p>$rows<nav class=\"inquiry-actions\">$nav</nav></div></body></html>")
    }

    private fun Call.record(member: Member, inquiry: Inquiry): Reply {
        val thread = threads.getOrPut(inquiry.id) { InquiryThread() }
        val owner = inquiry.company == own(member)?.id
        fun form(action: String, content: String, enabled: Boolean = true): String {
            val token = token(24).also { formTokens["${session.id}:${inquiry.id}:$action"] = it }
            return "<form method=\"post\" action=\"\">${hidden("csrf", token)}$content<button name=\"action\" value=\"$action\"${if (enabled) "" else " disabled"}>$action</button></form>"
        }
        val states = listOf("open" to "待处理", "in_discussion" to "沟通中", "closed" to "已关闭")
        val assignees = listOf("" to "未分配") + portal.members.map { it.id.toString() to it.name }
        return html("<html><body><section class=\"section\"><article class=\"card\"><h2>#${inquiry.id}</h2><p>${esc(inquiry.body)}</p><p class=\"meta\">${esc(inquiry.name)} · ${esc(inquiry.email)}</p></article>" +
            thread.messages.joinToString("") { (meta, body) -> "<article class=\"card\"><p class=\"meta\">${esc(meta)}</p><p>${esc(body)}</p></article>" } +
            form("reply", "<textarea name=\"body\" maxlength=\"4000\"></textarea>") +
            form("status", field("status", thread.status, 20, options = states), owner) +
            form("assign", field("member", thread.assignee, 20, options = assignees), owner) + "</section></body></html>")
    }

    private fun Call.mailboxAction(): Reply {
        val member = account()
        val inquiry = visible(member).firstOrNull { it.id.toString() == query["id"] && it.member != null } ?: return status(404)
        val action = form["action"].orEmpty()
        // Each form's own token: one taken from another form or an older page is refused.
        if (form["csrf"] == null || formTokens["${session.id}:${inquiry.id}:$action"] != form["csrf"]) return status(403)
        val thread = threads.getOrPut(inquiry.id) { InquiryThread() }
        val owner = inquiry.company == own(member)?.id
        when (action) {
            "reply" -> form["body"].orEmpty().trim().takeIf { it.codePointCount(0, it.length) in 1..4000 }?.let { thread.messages += "${member.name} · ${now()}" to it } ?: return status(422)
            "status" -> thread.status = form["status"].takeIf { owner && it in setOf("open", "in_discussion", "closed") } ?: return status(403)
            "assign" -> thread.assignee = form["member"].takeIf { owner && (it == "" || portal.members.any { m -> m.id.toString() == it }) } ?: return status(403)
            else -> return status(400)
        }
        return redirect("/supplier/inquiries.php?id=${inquiry.id}")
    }

    // The company profile and introduction.

    private fun Call.companyPage(): Reply {
        val member = account()
        val section = query["section"] ?: "profile"
        val company = own(member) ?: return console(null, "<form method=\"post\" action=\"\">${csrf()}<button name=\"action\" value=\"start\">创建企业</button></form>")
        val draft = company.sections[section] ?: return status(404)
        val fields = if (section == "profile") PROFILE_FIELDS.joinToString("") {
            field(it, draft.values.getValue(it), 1000, it == "address", required = it == "name")
        } else INTRO_FIELDS.joinToString("") { field(it, draft.values.getValue(it), 30000, true) }
        return console(company, "<p class=\"status\">${draft.status}</p><form id=\"company-editor\" method=\"post\" action=\"\">${csrf()}${hidden("section", section)}${hidden("draft_id", draft.draft)}" +
            "${hidden("version", draft.version)}${hidden("public_fingerprint", fingerprint(draft.values))}${hidden("content_language", "zh")}$fields" +
            "<button name=\"action\" value=\"save\">保存</button><button name=\"action\" value=\"submit\">提交审核</button></form>")
    }

    private fun Call.companySave(): Reply {
        val member = account()
        checked()
        if (form["action"] == "start") {
            if (own(member) != null) return status(409)
            val id = companies.keys.max() + 1
            companies[id] = CompanyRecord(id, member.id, mapOf("profile" to CompanySection(++serial, 1, PROFILE_FIELDS.associateWith { "" }.toMutableMap().also { it["name"] = member.name }, "draft"),
                "introduction" to CompanySection(++serial, 1, INTRO_FIELDS.associateWith { "" }.toMutableMap(), "draft")), CompanySite(0, mutableMapOf(), emptyMap(), mutableListOf()))
            return redirect("/supplier/company.php?section=profile")
        }
        val company = company()
        val section = form["section"].orEmpty()
        val draft = company.sections[section] ?: return status(400)
        // A post made from an older draft (another version or fingerprint) is refused.
        if (form["draft_id"] != draft.draft.toString() || form["version"] != draft.version.toString() || form["public_fingerprint"] != fingerprint(draft.values)) return status(409)
        val names = if (section == "profile") PROFILE_FIELDS else INTRO_FIELDS
        if (form["action"] !in setOf("save", "submit") || names.any { form[it] == null } || (section == "profile" && form["name"].isNullOrBlank())) return status(422)
        names.forEach { draft.values[it] = form.getValue(it) }
        draft.version += 1
        draft.status = if (form["action"] == "submit") "pending" else "draft"
        return redirect("/supplier/company.php?section=$section").apply { if (draft.status == "pending") headers += "x-hub-publication-status" to "pending" }
    }

    // The website settings.

    private fun Call.sitePage(): Reply {
        val company = company()
        val site = company.site
        val fields = SITE_FIELDS.joinToString("") { name ->
            val value = site.values[name].orEmpty()
            when (name) {
                "template" -> field(name, value, 40, options = listOf("classic" to "经典", "modern" to "现代"))
                "language" -> field(name, value, 10, options = listOf("zh" to "中文", "en" to "English"))
                else -> field(name, value, if (name == "seo_description") 300 else 190, name == "seo_description")
            }
        }
        val publish = if (site.version > 0) "<form id=\"site-publish\" method=\"post\" action=\"\">${csrf()}${hidden("version", site.version)}<button name=\"action\" value=\"publish\">发布</button></form>" else ""
        val history = site.revisions.reversed().joinToString("") {
            "<form method=\"post\" action=\"\">${csrf()}${hidden("version", site.version)}${hidden("revision", it.id)}<span>${it.time}</span><button name=\"action\" value=\"restore\">恢复</button></form>"
        }
        return console(company, "<p class=\"site-public\">${esc(site.published["seo_title"].orEmpty())}</p><form method=\"post\" action=\"\">${csrf()}${hidden("version", site.version)}$fields" +
            "<button name=\"action\" value=\"save\">保存</button></form>$publish<div class=\"site-history\">$history</div>")
    }

    private fun Call.siteSave(): Reply {
        val site = company().site
        checked()
        if (form["version"] != site.version.toString()) return status(409)
        when (form["action"]) {
            "save" -> {
                if (SITE_FIELDS.any { form[it] == null } || !Regex("#[0-9a-fA-F]{6}").matches(form.getValue("color"))) return status(422)
                SITE_FIELDS.forEach { site.values[it] = form.getValue(it) }
                site.revisions += SiteRevision(++serial, now(), site.values.toMap())
            }
            "publish" -> site.published = site.values.toMap()
            "restore" -> site.values.putAll(site.revisions.firstOrNull { it.id.toString() == form["revision"] }?.values ?: return status(404))
            else -> return status(400)
        }
        site.version += 1
        return redirect("/supplier/site.php").apply { if (form["action"] == "publish") headers += "x-hub-publication-status" to "published" }
    }

    // News and technical articles.

    private fun fingerprint(article: ManagedArticle) = fingerprint(article.category, article.title, article.author, article.description, article.body, article.status, article.order)

    private fun Call.articleList(): Reply {
        val company = company()
        val kind = groups[1]
        val q = query["q"].orEmpty()
        val found = articles.filter { it.company == company.id && it.kind == kind && (q.isEmpty() || it.title.contains(q)) && (query["status"].isNullOrEmpty() || it.status == query["status"]) }
            .sortedWith(compareBy<ManagedArticle> { it.order }.thenByDescending { it.id })
        val pages = maxOf(1, (found.size + 9) / 10)
        val page = query["page"]?.toIntOrNull()?.takeIf { it in 1..pages } ?: return status(404)
        val rows = found.drop((page - 1) * 10).take(10).joinToString("") {
            val link = if (it.status == "published") "<a href=\"$ORIGIN/zh/company/${company.id}/articles/${it.id}/\">${esc(it.title)}</a>" else esc(it.title)
            "<tr data-company-article=\"${it.id}\"><td><input type=\"checkbox\" name=\"selected[]\" value=\"${it.id}\">${hidden("fingerprint[${it.id}]", fingerprint(it))}</td><td>${it.id}</td>" +
                "<td><input name=\"order[${it.id}]\" value=\"${it.order}\"></td><td>$link</td><td>${esc(it.category)}</td><td>${it.status}</td><td>${it.updated}</td>" +
                "<td><a href=\"/supplier/$kind.php?edit=${it.id}\">编辑</a></td></tr>"
        }
        return console(company, "<div class=\"company-article-list\"><div class=\"company-article-heading\"><a href=\"/supplier/$kind.php?compose=1\">写文章</a></div>" +
            "<p class=\"muted\">第 $page / $pages 页，共 ${found.size} 篇</p>" + (if (found.isEmpty()) "<p class=\"company-article-empty\">暂无文章</p>" else "") +
            "<form method=\"post\" action=\"\">${csrf()}<div class=\"company-article-batch\"><button name=\"action\" value=\"order\">保存排序</button><button name=\"action\" value=\"delete\">删除</button></div><table>$rows</table></form></div>")
    }

    private fun Call.articleBatch(): Reply {
        val company = company()
        checked()
        val kind = groups[1]
        val chosen = form.filterKeys { it.startsWith("selected[") }.values.map { id -> articles.firstOrNull { it.id.toString() == id && it.company == company.id && it.kind == kind } ?: return status(404) }
        // Every row must be as it was listed.
        if (chosen.isEmpty() || chosen.any { form["fingerprint[${it.id}]"] != fingerprint(it) }) return status(409)
        when (form["action"]) {
            "order" -> chosen.forEach { it.order = form["order[${it.id}]"]?.toIntOrNull()?.takeIf { order -> order in 0..999_999 } ?: return status(422) }
            "delete" -> articles.removeAll(chosen)
            else -> return status(400)
        }
        fun encoded(name: String) = URLEncoder.encode(query[name].orEmpty(), "UTF-8").replace("+", "%20")
        return redirect("/supplier/$kind.php?page=${encoded("page")}&q=${encoded("q")}&status=${encoded("status")}")
    }

    private fun Call.articleEditor(): Reply {
        val company = company()
        val kind = groups[1]
        val article = query["edit"]?.let { id -> articles.firstOrNull { it.id.toString() == id && it.company == company.id && it.kind == kind } ?: return status(404) }
        val categories = (if (kind == "news") listOf("企业新闻", "行业动态") else listOf("技术文章", "养殖技术")).map { it to it }
        val controls = article?.let { hidden("action", "edit_save") + hidden("article_id", it.id) + hidden("fingerprint", fingerprint(it)) }.orEmpty()
        return console(company, "<div class=\"company-article-compose\"><form class=\"company-article-editor\" method=\"post\" action=\"\">${csrf()}$controls" +
            field("category", article?.category ?: categories.first().first, 100, options = categories, required = true) + field("title", article?.title.orEmpty(), 300, required = true) +
            field("author", article?.author.orEmpty(), 190, required = true) + field("description", article?.description.orEmpty(), 500, true) +
            field("body", article?.body.orEmpty(), 30000, true, required = true) + "<button>提交</button></form></div>")
    }

    private fun Call.articleSave(): Reply {
        val company = company()
        checked()
        val kind = groups[1]
        fun length(name: String) = form[name].orEmpty().let { it.codePointCount(0, it.length) }
        if (ARTICLE_FIELDS.any { form[it] == null } || length("title") !in 10..300 || length("author") !in 1..190 || length("body") !in 1..30000) return status(422)
        val files = parts.filter { it.filename != null }
        val article = if (query["edit"] != null) {
            val found = articles.firstOrNull { it.id.toString() == query["edit"] && it.company == company.id && it.kind == kind } ?: return status(404)
            if (form["action"] != "edit_save" || form["article_id"] != query["edit"] || form["fingerprint"] != fingerprint(found)) return status(409)
            if (files.isNotEmpty()) return status(422)
            found
        } else {
            // At most three files named media[]: images up to 20 MiB, MP4 and MOV videos up to 100 MiB.
            val types = mapOf("png" to "image/png", "jpg" to "image/jpeg", "webp" to "image/webp", "mp4" to "video/mp4", "mov" to "video/quicktime")
            if (files.size > 3 || files.any { it.name != "media[]" || types[it.filename!!.substringAfterLast('.')] != it.type }) return status(415)
            if (files.any { it.bytes.isEmpty() || it.bytes.size > (if (it.type!!.startsWith("image/")) 20 else 100) * 1024 * 1024 }) return status(413)
            ManagedArticle((articles.maxOfOrNull { it.id } ?: 900) + 1, company.id, kind, "", "", "", "", "", "", (articles.maxOfOrNull { it.order } ?: 0) + 1, "",
                files.map { Attachment(it.filename!!, it.type!!, it.bytes.size) }.toMutableList()).also { articles += it }
        }
        article.category = form.getValue("category"); article.title = form.getValue("title"); article.author = form.getValue("author")
        article.description = form.getValue("description"); article.body = form.getValue("body"); article.status = "pending"; article.updated = LocalDate.now().toString()
        return redirect("/supplier/$kind.php?submitted=1").apply { headers += "x-hub-publication-status" to "pending" }
    }
}
