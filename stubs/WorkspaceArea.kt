/*
 * The stand-in for the portal: the member workspace. The article tabs and lists of the member
 * centre (history, like, favorite, commented, works, receivedLikes), the file lists and the multipart file upload
 * and removal of profile, company and product files (served back as signed private images), the professional
 * verification, news drafts, the profile page /zh/user/<id>/about/ with its form, the product centre
 * /supplier/native.php, and the news and price-quote forms /zh/news/submit/ and /zh/prices/submit/. Profiles,
 * verifications and products are seeded from seed/member-profiles.tsv and seed/member-products.tsv.
 */
package com.dorvaren.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val MEMBER_MEDIA_HOST = "dorvaren-member.oss-cn-hangzhou.aliyuncs.com"

class MemberFile(val id: Long, val owner: Int, val kind: String, val peer: Long, val role: String, val mime: String, val data: ByteArray) {
    val path = "/swy/hub/media/2025/04/${token(16)}." + mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp").getOrDefault(mime, "pdf")
}

class Verification(var title: String, var issuer: String, var country: String, var url: String, var status: String, var time: String)

class NewsDraft(val id: Long, val owner: Int, var version: Long, var title: String, var body: String, var category: String)

class Submission(val owner: Int, val kind: String, val fields: Map<String, String>, val status: String)

class MemberProduct(val id: Long, val owner: Int, val scope: String, var status: String, val fields: MutableMap<String, String>) {
    var version = 1L
}

class WorkspaceArea(portal: Portal) : Area(portal), MemberSource {
    /** Profile fields of each member (the name is the member's own). */
    val profiles = portal.seed("member-profiles.tsv").associate { it.getValue("id").toInt() to it.toMutableMap() }.toMutableMap()
    val verifications = profiles.filterValues { it["verify_status"].orEmpty().isNotEmpty() }.mapValues { (_, p) ->
        Verification(p.getValue("verify_title"), p.getValue("verify_issuer"), p.getValue("verify_country"), p.getValue("verify_url"), p.getValue("verify_status"), "2025-03-01")
    }.toMutableMap()
    val files = mutableListOf<MemberFile>()
    /** The file version of each upload target (kind, draft id). */
    val fileVersions = mutableMapOf<Pair<String, Long>, Long>()
    val drafts = mutableListOf<NewsDraft>()
    val submissions = mutableListOf<Submission>()
    /** The expected_updated stamp of each member's news and quote form. */
    private val stamps = mutableMapOf<Pair<Int, String>, Int>()
    val products = portal.seed("member-products.tsv").map {
        MemberProduct(it.getValue("id").toLong(), it.getValue("owner").toInt(), it.getValue("scope"), it.getValue("status"),
            PRODUCT_FIELDS.keys.associateWith { name -> it[name].orEmpty() }.toMutableMap())
    }.toMutableList()
    /** Creation keys handed out by the product centre, and the product each one made (0 while unused). */
    private val creations = mutableMapOf<String, Long>()
    private var serial = 5000L
    private val secret = token(16)

    init {
        get("/(zh|en)/user/([1-9][0-9]*)/about/") { profilePage(groups[2].toInt()) }
        post("/(zh|en)/user/([1-9][0-9]*)/about/") { saveProfile(groups[2].toInt()) }
        get("/supplier/native.php") { productPage(owner()) }
        post("/supplier/native.php") { saveProduct(owner()) }
        get("/zh/(news|prices)/submit/") { html(submissionPage(signedIn(), groups[1])) }
        post("/zh/(news|prices)/submit/") { submit(signedIn(), groups[1]) }
        get("/swy/hub/media/\\d{4}/\\d{2}/[a-f0-9]{32}\\.(jpg|png|webp)", MEMBER_MEDIA_HOST) {
            val file = files.firstOrNull { it.path == path } ?: throw Halt(status(404))
            val expires = query["Expires"]?.toLongOrNull() ?: 0
            // The media route checks only the expiry time and this signature. The OSSAccessKeyId
            // parameter is never read, whereas OSS uses it to find the key that signed the
            // address.
            if (expires * 1000 < System.currentTimeMillis() || query["Signature"] != signature(path, expires)) throw Halt(status(403, "signature"))
            Reply(200, file.data, file.mime)
        }
    }

    // /native/member/ ops and actions (MemberArea routes them here).

    override fun memberRead(call: Call, op: String): Map<String, Any?>? = with(call) {
        val member = signedIn()
        when (op) {
            "summary" -> mapOf("receivedLikes" to received(member).sumOf { it.likers.size })
            "history", "like", "favorite", "commented", "works", "receivedLikes" -> list(member, op)
            "files" -> filePage(member, query["q"].orEmpty(), query["peer"]?.toLongOrNull() ?: 0)
            "verify" -> mapOf("verification" to verifications[member.id]?.json())
            "draft" -> {
                val draft = drafts.firstOrNull { it.owner == member.id && it.id == query["peer"]?.toLongOrNull() } ?: throw Halt(status(404))
                mapOf("draft" to draft.json())
            }
            else -> null
        }
    }

    override fun memberWrite(call: Call, action: String): Map<String, Any?>? = with(call) {
        val member = signedIn()
        when (action) {
            "verify" -> verify(member)
            "draft_save" -> saveDraft(member)
            "file_upload" -> upload(member)
            "file_remove" -> {
                val target = uploadTarget(member, form["kind"].orEmpty(), form["peer"]?.toLongOrNull() ?: 0)
                if (form["kind"] !in setOf("company", "catalogProduct") || !target.third) throw Halt(status(403))
                if (form["version"]?.toLongOrNull() != target.second) throw Halt(status(409, "version"))
                val file = files.firstOrNull { it.id == form["binding"]?.toLongOrNull() && it.kind == form["kind"] && it.peer == target.first } ?: throw Halt(status(404))
                files -= file
                fileVersions[file.kind to file.peer] = target.second + 1
                mapOf("message" to "文件已移除")
            }
            else -> null
        }
    }

    private fun Call.list(member: Member, op: String): Map<String, Any?> {
        val home = portal.area<HomeArea>()
        val lang = query["lang"].orEmpty()
        fun article(key: String) = home.articles.firstOrNull { it.key == key && it.shows(lang) }
        val articles = when (op) {
            "history" -> home.events.filter { it.first == member.id }.reversed().mapNotNull { article("${it.second}:${it.third}") }
            "like" -> home.likes.filterValues { "m${member.id}" in it }.keys.mapNotNull(::article)
            "favorite" -> portal.area<MemberArea>().saved[member.id].orEmpty().mapNotNull { url -> home.articles.firstOrNull { it.shows(lang) && url == ORIGIN + it.path(lang) } }
            "commented" -> home.comments.filter { it.member == member.id }.map { it.key }.mapNotNull(::article)
            else -> emptyList()
        }.distinct()
        val rows = if (op in setOf("works", "receivedLikes")) {
            val posts = portal.area<CommunityArea>().posts
            (if (op == "works") posts.filter { it.author == member.id } else received(member))
                .map { mapOf("id" to it.id, "kind" to "post", "name" to it.title, "url" to it.url, "time" to it.date) }
        } else articles.map { mapOf("id" to it.id, "kind" to "article", "key" to it.key, "name" to it.row["title"], "url" to ORIGIN + it.path(lang), "time" to it.row["date"]) } + (if (query["learning"] == "1") portal.area<LearningArea>().memberRows(member.id, op, lang) else emptyList())
        val offset = query["cursor"].orEmpty().let { if (it.isEmpty()) 0 else it.substringBefore('.').toInt(16).takeIf { o -> it == cursor(member, op, o) } ?: throw Halt(status(400, "cursor")) }
        val more = offset + 20 < rows.size
        return mapOf("items" to rows.drop(offset).take(20), "hasMore" to more, "cursor" to if (more) cursor(member, op, offset + 20) else "",
            "historyEnabled" to (home.preferences[member.id]?.enabled ?: true))
    }

    private fun cursor(member: Member, op: String, offset: Int) = "${offset.toString(16)}.${sha256("${member.id}:$op:$offset")}"

    private fun received(member: Member) = portal.area<CommunityArea>().posts.filter { it.author == member.id && it.likers.isNotEmpty() }

    /** (draft id, file version, whether this member may upload) of an upload target. */
    private fun uploadTarget(member: Member, kind: String, peer: Long): Triple<Long, Long, Boolean> {
        val draft = when (kind) {
            "profile" -> member.id.toLong()
            "company" -> portal.seed("companies.tsv").firstOrNull { it["owner"] == member.id.toString() }?.getValue("id")?.toLong() ?: 0
            "catalogProduct", "product" -> products.firstOrNull { it.id == peer && it.owner == member.id && it.scope == "company" }?.id ?: 0
            else -> throw Halt(status(400, "kind"))
        }
        return Triple(draft, fileVersions.getOrPut(kind to draft) { 1 }, draft > 0)
    }

    private fun filePage(member: Member, kind: String, peer: Long): Map<String, Any?> {
        val (draft, version, allowed) = uploadTarget(member, kind, peer)
        val rows = files.filter { it.owner == member.id && it.kind == kind && it.peer == draft }
            .map { mapOf("id" to it.id, "name" to "${it.role}.${it.path.substringAfterLast('.')}", "kind" to "${kind}_${it.role}", "status" to "active") }
        return mapOf("items" to rows, "fileDraft" to draft, "fileVersion" to version, "canUpload" to allowed)
    }

    private fun Call.upload(member: Member): Map<String, Any?> {
        val kind = form["kind"].orEmpty()
        val role = form["role"].orEmpty()
        val (draft, version, allowed) = uploadTarget(member, kind, form["peer"]?.toLongOrNull() ?: 0)
        if (!allowed || draft != form["peer"]?.toLongOrNull()) throw Halt(status(403))
        if (form["version"]?.toLongOrNull() != version) throw Halt(status(409, "version"))
        if (role !in ROLES[kind].orEmpty()) throw Halt(status(400, "role"))
        val part = parts.firstOrNull { it.name == "material" && it.filename != null } ?: throw Halt(status(400, "file"))
        val mime = mime(part.bytes) ?: throw Halt(status(415, "type"))
        val imagesOnly = kind == "profile" || role in setOf("logo", "cover", "product_image", "spec_image")
        if (imagesOnly && mime == "application/pdf") throw Halt(status(415, "type"))
        if (part.bytes.size > if (mime == "application/pdf") 10 shl 20 else 20 shl 20) throw Halt(status(413, "size"))
        // An avatar, cover or logo replaces the one before it.
        if (role in setOf("avatar", "cover", "logo")) files.removeAll { it.owner == member.id && it.kind == kind && it.peer == draft && it.role == role }
        files += MemberFile(++serial, member.id, kind, draft, role, mime, part.bytes)
        fileVersions[kind to draft] = version + 1
        return mapOf("message" to "文件已上传") + filePage(member, kind, draft)
    }

    /** The type named by the leading bytes: JPEG, PNG, WebP or PDF. */
    private fun mime(bytes: ByteArray): String? {
        fun starts(at: Int, vararg prefix: Int) = bytes.size >= at + prefix.size && prefix.indices.all { bytes[at + it] == prefix[it].toByte() }
        return when {
            starts(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
            starts(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
            starts(0, 0x52, 0x49, 0x46, 0x46) && starts(8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
            starts(0, 0x25, 0x50, 0x44, 0x46, 0x2D) -> "application/pdf"
            else -> null
        }
    }

    /** The signed address of an uploaded image, good for ten minutes. */
    fun signedUrl(file: MemberFile): String {
        val expires = System.currentTimeMillis() / 1000 + 600
        return "https://$MEMBER_MEDIA_HOST${file.path}?Expires=$expires&OSSAccessKeyId=stand-in&Signature=${signature(file.path, expires)}"
    }

    /**
     * The signature here is the hex SHA-256 of a per-instance random secret, the object path and
     * the expiry, joined with no separator. Aliyun OSS instead signs with an HMAC-SHA1 that is
     * keyed by the AccessKey secret and taken over a string holding the verb, the expiry and the
     * bucket and object, and sends it Base64-encoded. So these signatures cannot be checked
     * against OSS, and they stop verifying when the area is rebuilt with a new secret.
     */
    private fun signature(path: String, expires: Long) = sha256("$secret$path$expires")

    private fun Verification.json() = mapOf("title" to title, "issuer" to issuer, "country" to country, "url" to url, "status" to status, "time" to time)

    private fun Call.verify(member: Member): Map<String, Any?> {
        if (verifications[member.id]?.status == "approved") throw Halt(status(409, "approved"))
        val title = form["title"].orEmpty().trim()
        val issuer = form["issuer"].orEmpty().trim()
        val country = form["country"].orEmpty()
        val url = form["url"].orEmpty()
        if (title.length !in 3..150 || issuer.length !in 3..190 || !country.matches(Regex("[A-Z]{2}")) || url.length > 700 ||
            !url.matches(Regex("https://[a-z0-9-]+(\\.[a-z0-9-]+)+(/\\S*)?"))) throw Halt(status(422))
        verifications[member.id] = Verification(title, issuer, country, url, "pending", java.time.LocalDate.now().toString())
        return mapOf("message" to "认证资料已提交，等待审核", "verification" to verifications[member.id]?.json())
    }

    private fun NewsDraft.json() = mapOf("id" to id, "version" to version, "kind" to "news", "title" to title, "body" to body, "category" to category)

    private fun Call.saveDraft(member: Member): Map<String, Any?> {
        val peer = form["peer"]?.toLongOrNull() ?: throw Halt(status(400))
        val title = form["title"].orEmpty()
        val body = form["body"].orEmpty()
        val category = form["category"].orEmpty()
        if (form["kind"] != "news" || title.length > 300 || body.length > 30000 || !category.matches(Regex("[a-z0-9_-]{1,80}"))) throw Halt(status(422))
        val draft = if (peer == 0L) NewsDraft(++serial, member.id, 0, "", "", "").also { drafts += it }
            else drafts.firstOrNull { it.id == peer && it.owner == member.id } ?: throw Halt(status(404))
        if (form["version"]?.toLongOrNull() != draft.version) throw Halt(status(409, "version"))
        draft.version += 1
        draft.title = title
        draft.body = body
        draft.category = category
        return mapOf("message" to "草稿已保存", "draft" to draft.json())
    }

    // The profile page and its form.

    private fun Call.profilePage(id: Int): Reply {
        val member = member ?: return redirect("/account/?lang=zh", 302)
        val target = portal.members.firstOrNull { it.id == id } ?: return status(404)
        val p = profiles.getOrPut(id) { mutableMapOf("visibility" to "friends", "public" to "1") }
        fun image(role: String) = files.lastOrNull { it.owner == id && it.kind == "profile" && it.role == role }?.let(::signedUrl)
        val cover = image("cover")?.let { "<img src=\"${esc(it)}\">" }.orEmpty()
        val avatar = image("avatar")?.let { "<img class=\"home-avatar\" src=\"${esc(it)}\">" }.orEmpty()
        fun input(name: String, value: String) = "<label>$name<input name=\"$name\" value=\"${esc(value)}\"></label>"
        val form = if (member.id != id) "" else "<section id=\"edit-profile\"><form method=\"post\" action=\"\">" +
            "<input type=\"hidden\" name=\"action\" value=\"home_profile\"><input type=\"hidden\" name=\"csrf\" value=\"${session.csrf}\">" +
            input("full_name", target.name) + PROFILE_FIELDS.keys.filter { it != "bio" }.joinToString("") { input(it, p[it].orEmpty()) } +
            "<textarea name=\"bio\">${esc(p["bio"].orEmpty())}</textarea>" +
            "<input type=\"checkbox\" name=\"is_public\" value=\"1\"${if (p["public"] == "1") " checked" else ""}>" +
            "<select name=\"contact_visibility\">" + listOf("private", "friends", "public").joinToString("") {
                "<option value=\"$it\"${if (p["visibility"] == it) " selected" else ""}>$it</option>"
            } + "</select><button>保存</button></form></section>"
        return html("<div class=\"member-home\">$cover<div class=\"home-head\">$avatar<h1>${esc(target.name)}</h1></div>" +
            (session.flash.joinToString("") { "<p class=\"error\">${esc(it)}</p>" }).also { session.flash.clear() } + form + "</div>")
    }

    private fun Call.saveProfile(id: Int): Reply {
        val member = signedIn()
        if (member.id != id) return status(403)
        if (!csrfValid() || form["action"] != "home_profile") return redirect("/zh/user/$id/about/?error=csrf")
        val values = (PROFILE_FIELDS.keys + "full_name").associateWith { form[it].orEmpty().trim() }
        val invalid = values.any { (name, value) -> value.length > (PROFILE_FIELDS[name] ?: 120) } || values.getValue("full_name").isEmpty() ||
            !values.getValue("phone").matches(Regex("[0-9+() -]*")) || form["contact_visibility"] !in setOf("private", "friends", "public")
        // A refused form comes back as the page with its error, not as the saved receipt.
        if (invalid) {
            session.flash += "请检查姓名与电话格式"
            return profilePage(id)
        }
        val p = profiles.getOrPut(id) { mutableMapOf() }
        PROFILE_FIELDS.keys.forEach { p[it] = values.getValue(it) }
        p["visibility"] = form["contact_visibility"].orEmpty()
        p["public"] = if (form["is_public"] == "1") "1" else "0"
        member.name = values.getValue("full_name")
        return redirect("/zh/user/$id/about/?saved=1")
    }

    // The product centre.

    private fun Call.owner() = signedIn().let { it to if (uploadTarget(it, "company", 0).third) "company" else "personal" }

    private fun Call.productPage(owner: Pair<Member, String>): Reply {
        val (member, scope) = owner
        val lang = query["lang"]?.takeIf { it in setOf("zh", "en") } ?: return status(400)
        val item = query["item"]?.toLongOrNull()
        val mine = products.filter { it.owner == member.id && it.scope == scope }
        val product = item?.let { id -> mine.firstOrNull { it.id == id } ?: return status(404) }
        val page = query["page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val shown = mine.drop((page - 1) * 10).take(10)
        val key = token(16).also { creations[it] = 0 }
        val csrf = "<input type=\"hidden\" name=\"csrf\" value=\"${session.csrf}\">"
        val editor = product?.let { p ->
            val editable = p.status !in setOf("pending", "verification")
            "<form id=\"supplier-center-editor\" method=\"post\" action=\"\">$csrf<input type=\"hidden\" name=\"product_id\" value=\"${p.id}\">" +
                "<input type=\"hidden\" name=\"version\" value=\"${p.version}\">" + PRODUCT_FIELDS.entries.joinToString("") { (name, max) ->
                    val value = esc(p.fields[name].orEmpty())
                    when (name) {
                        "description" -> "<textarea data-product-field=\"$name\" name=\"$name\" maxlength=\"$max\">$value</textarea>"
                        "category_id" -> "<select data-product-field=\"$name\" name=\"$name\">" + CATEGORIES.joinToString("") {
                            "<option value=\"${it.first}\"${if (it.first == p.fields[name]) " selected" else ""}>${it.second}</option>"
                        } + "</select>"
                        else -> "<input data-product-field=\"$name\" name=\"$name\" maxlength=\"$max\"${if (name == "product_name") " required" else ""} value=\"$value\">"
                    }
                } + listOf("save", "publish", "submit_private").joinToString("") { "<button name=\"action\" value=\"$it\"${if (editable) "" else " disabled"}>$it</button>" } + "</form>"
        }.orEmpty()
        return html("<div id=\"supplier-native-v2\" data-scope=\"$scope\" data-status=\"${product?.status.orEmpty()}\" data-language=\"$lang\" data-page=\"$page\">" +
            "<form method=\"post\" action=\"\">$csrf<input type=\"hidden\" name=\"creation_key\" value=\"$key\"><button name=\"action\" value=\"create\">新建</button></form>" +
            shown.joinToString("") { "<a href=\"/supplier/native.php?lang=$lang&amp;item=${it.id}\">${esc(it.fields["product_name"].orEmpty().ifEmpty { "#${it.id}" })}</a>" } +
            (if (page > 1) "<span id=\"previous-products\" data-page=\"${page - 1}\"></span>" else "") +
            (if (mine.size > page * 10) "<span id=\"next-products\" data-page=\"${page + 1}\"></span>" else "") +
            editor + "<p id=\"supplier-native-policy\">发布前平台会检查产品信息。</p></div>")
    }

    private fun Call.saveProduct(owner: Pair<Member, String>): Reply {
        val (member, scope) = owner
        val lang = query["lang"]?.takeIf { it in setOf("zh", "en") } ?: return status(400)
        if (!csrfValid()) return status(403)
        val action = form["action"].orEmpty()
        if (action == "create") {
            val key = form["creation_key"].orEmpty()
            val made = creations[key] ?: return status(400)
            // A repeated key answers with the product it made the first time.
            val id = made.takeIf { it > 0 } ?: (++serial).also {
                products += MemberProduct(it, member.id, scope, "draft", PRODUCT_FIELDS.keys.associateWith { "" }.toMutableMap().apply { this["category_id"] = CATEGORIES[0].first })
                creations[key] = it
            }
            return redirect("/supplier/native.php?lang=$lang&item=$id")
        }
        val product = products.firstOrNull { it.id == form["product_id"]?.toLongOrNull() && it.owner == member.id && it.scope == scope } ?: return status(404)
        if (action !in setOf("save", "publish", "submit_private") || product.status in setOf("pending", "verification")) return status(400)
        if (form["version"]?.toLongOrNull() != product.version) return status(409)
        val values = runCatching { Json.parseToJsonElement(form["payload"].orEmpty()).jsonObject.getValue("product").jsonObject.mapValues { it.value.jsonPrimitive.content } }.getOrNull() ?: return status(400)
        if (values.keys != PRODUCT_FIELDS.keys || values.any { (name, value) -> value.length > PRODUCT_FIELDS.getValue(name) } ||
            values["category_id"] !in CATEGORIES.map { it.first } || values["product_name"].isNullOrBlank()) return status(422)
        product.fields.putAll(values)
        product.version += 1
        product.status = when (action) {
            "publish" -> if (verifications[member.id]?.status == "approved") "published" else "verification"
            "submit_private" -> "pending"
            else -> "draft"
        }
        return redirect("/supplier/native.php?lang=$lang&item=${product.id}")
    }

    // The news and price-quote forms.

    private fun Call.submissionPage(member: Member, kind: String): String {
        val fields = if (kind == "news") NEWS_FORM else QUOTE_FORM
        return "<form method=\"post\" action=\"\"${if (kind == "prices") " class=\"price-form\"" else ""}>" +
            "<input type=\"hidden\" name=\"csrf\" value=\"${session.csrf}\">" +
            "<input type=\"hidden\" name=\"expected_updated\" value=\"r${stamps[member.id to kind] ?: 0}\">$fields<button>提交</button></form>"
    }

    private fun Call.submit(member: Member, kind: String): Reply {
        if (!csrfValid()) return status(403)
        if (form["expected_updated"] != "r${stamps[member.id to kind] ?: 0}") return status(409)
        val names = Regex("name=\"([a-z_]+)\"").findAll(if (kind == "news") NEWS_FORM else QUOTE_FORM).map { it.groupValues[1] }.toList()
        val values = names.associateWith { form[it].orEmpty() }
        val invalid = if (kind == "news") values.getValue("title").isBlank() || values.getValue("body").trim().length !in 20..30000 ||
            values["category"] !in setOf("general", "industry", "markets")
            else listOf("product", "region", "price").any { values.getValue(it).isBlank() } || (values.getValue("price").toBigDecimalOrNull()?.signum() ?: 0) <= 0
        if (invalid) return html("<form><p class=\"error\">请检查必填项</p></form>")
        val published = verifications[member.id]?.status == "approved"
        submissions += Submission(member.id, kind, values, if (published) "published" else "pending")
        stamps[member.id to kind] = (stamps[member.id to kind] ?: 0) + 1
        return html("<p class=\"notice\">${if (published) "发布成功，内容已公开显示。" else "已提交审核，审核通过后公开。"}</p>").apply {
            headers += "x-hub-publication-status" to if (published) "published" else "pending"
        }
    }

    companion object {
        val ROLES = mapOf("product" to setOf("material", "product_image", "spec_image"), "catalogProduct" to setOf("material", "product_image"),
            "company" to setOf("qualification", "logo", "cover"), "profile" to setOf("avatar", "cover"))
        /** Profile fields and their lengths. */
        val PROFILE_FIELDS = mapOf("phone" to 60, "whatsapp" to 60, "country" to 100, "address" to 250, "occupation" to 150, "bio" to 2000)
        /** Product fields and their lengths. */
        val PRODUCT_FIELDS = mapOf("product_name" to 120, "brand_name" to 80, "description" to 5000, "category_id" to 10)
        val CATEGORIES = listOf("11" to "配合饲料", "12" to "预混料", "21" to "种猪", "31" to "饲料原料", "32" to "设备")
        const val NEWS_FORM = "<label>标题<input name=\"title\" maxlength=\"300\" required></label>" +
            "<label>栏目<select name=\"category\"><option value=\"general\">综合</option><option value=\"industry\">行业</option><option value=\"markets\">行情</option></select></label>" +
            "<label>正文<textarea name=\"body\" maxlength=\"30000\" minlength=\"20\" required></textarea></label>" +
            "<label>来源<input name=\"source\" maxlength=\"200\"></label>"
        const val QUOTE_FORM = "<label>品名<input name=\"product\" maxlength=\"80\" required></label>" +
            "<label>地区<input name=\"region\" maxlength=\"80\" required></label>" +
            "<label>价格<input name=\"price\" type=\"number\" required></label>" +
            "<label>单位<select name=\"unit\"><option value=\"yuan_kg\">元/公斤</option><option value=\"yuan_ton\">元/吨</option></select></label>" +
            "<label>备注<textarea name=\"note\" maxlength=\"500\"></textarea></label>"
    }
}
