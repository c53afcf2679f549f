/*
 * The stand-in for the portal: the community. The feed by tab, circle, search and posts
 * language, the circles, a post with its top-level comments and a reply thread; the community writes (like, comment
 * or reply, report, comment like); the discussion drafts (save, remove, reorder, prepare, part, finish, submit) with
 * the object storage that takes their file parts by signed PUT and answers each with its ETag. A submitted
 * discussion becomes a post. Posts and comments come from seed/community_posts.tsv and seed/community_comments.tsv;
 * follows live in [MemberArea].
 */
package com.dorvaren.stub

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val MEDIA_HOST = "dorvaren-hub.oss-cn-hangzhou.aliyuncs.com"

class ForumPost(
    val id: Long, val lang: String, val category: String, val author: Int, val date: String, val baseLikes: Int,
    val title: String, val body: String, val media: List<String>,
) {
    val likers = mutableSetOf<Int>()
    val url get() = "$ORIGIN/$lang/community/posts/$id/"
}

class ForumComment(val id: Long, val post: Long, val parent: Long, val root: Long, val depth: Int, val author: Int, val date: String, val body: String) {
    val likers = mutableSetOf<Int>()
}

class ForumUpload(val token: String, val mime: String, val bytes: Long, val checksum: String, val clientKey: String) {
    val uploadId = token(8)
    val path = "/swy/hub/media/2025/03/$token." + mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp").getOrDefault(mime, "mp4")
    val parts = sortedMapOf<Int, ByteArray>()
    var id = 0L
    var data: ByteArray? = null
    val partCount get() = ((bytes + PART_BYTES - 1) / PART_BYTES).toInt()
    fun partSize(part: Int) = minOf(PART_BYTES.toLong(), bytes - (part - 1L) * PART_BYTES).toInt()
}

class ForumDraft(val id: Long, val owner: Int) {
    var version = 1L
    var title = ""
    var body = ""
    var category = "general"
    var format = "discussion"
    val media = mutableListOf<ForumUpload>()
    var postId = 0L
}

const val PART_BYTES = 1024 * 1024
private const val PAGE = 10
private val CIRCLES = listOf(
    "general" to ("杂谈" to "General"), "pigs" to ("养猪圈" to "Pig farming"), "poultry" to ("家禽圈" to "Poultry"),
    "cattle" to ("养牛圈" to "Cattle"), "sheep-goats" to ("羊业圈" to "Sheep & goats"), "markets" to ("行情圈" to "Markets"),
    "management" to ("经营技术" to "Management"), "liman-pig-conference" to ("李曼养猪大会" to "Leman Swine Conference"),
)
private val HEX32 = Regex("[a-f0-9]{32}")

class CommunityArea(portal: Portal) : Area(portal) {
    val posts = portal.seed("community_posts.tsv").map {
        ForumPost(it.getValue("id").toLong(), it.getValue("lang"), it.getValue("category"), it.getValue("author").toInt(), it.getValue("date"),
            it.getValue("likes").toInt(), it.getValue("title"), it.getValue("body"), listOf(it.getValue("image")).filter(String::isNotEmpty))
    }.toMutableList()
    val comments = mutableListOf<ForumComment>()
    /** (post id, member id, reason) of each report. */
    val reports = mutableListOf<Triple<Long, Int, String>>()
    val drafts = mutableMapOf<Long, ForumDraft>()
    private var serial = 9000L
    private val secret = token(16)

    init {
        portal.seed("community_comments.tsv").forEach {
            val parent = it.getValue("parent").toLong()
            val above = comments.firstOrNull { c -> c.id == parent }
            val id = it.getValue("id").toLong()
            comments += ForumComment(id, it.getValue("post").toLong(), parent, above?.root ?: id, (above?.depth ?: 0) + 1, it.getValue("author").toInt(), it.getValue("date"), it.getValue("body"))
        }
        get("/native/community/") { page(communityQuery()) }
        post("/native/community/") { write(communityQuery()) }
        get("/native/discussion/") {
            val draft = owned(query["draft"]?.toLongOrNull() ?: 0)
            json(discussion(draft))
        }
        post("/native/discussion/") { discuss() }
        route("PUT", "/swy/hub/media/\\d{4}/\\d{2}/([a-f0-9]{32})\\.(jpg|png|webp|mp4)", MEDIA_HOST) { putPart() }
        get("/swy/hub/media/\\d{4}/\\d{2}/([a-f0-9]{32})\\.(jpg|png|webp|mp4)", MEDIA_HOST) {
            val upload = drafts.values.flatMap { it.media }.firstOrNull { it.token == groups[1] && it.path == path } ?: throw Halt(status(404))
            val published = drafts.values.any { it.postId > 0 && upload in it.media }
            if (!published && !signed(upload.path, query)) throw Halt(status(403, "signature"))
            Reply(200, upload.data ?: throw Halt(status(404)), upload.mime)
        }
    }

    class Query(val op: String, val lang: String, val tab: String, val category: String, val id: Long, val root: Long, val offset: Int, val text: String, val posts: String)

    private fun Call.communityQuery(): Query {
        val offset = query["cursor"].orEmpty().let { if (it.isEmpty()) 0 else Regex("o([0-9]+)").matchEntire(it)?.groupValues?.get(1)?.toInt() ?: fail(400, "cursor") }
        return Query(query["op"].orEmpty(), query["lang"].orEmpty(), query["tab"].orEmpty(), query["category"].orEmpty(), query["id"]?.toLongOrNull() ?: 0,
            query["root"]?.toLongOrNull() ?: 0, offset, query["query"].orEmpty().trim(), query["posts"].orEmpty()).also {
            if (it.op !in setOf("feed", "post", "thread", "circles") || it.lang !in setOf("zh", "en") || it.posts !in setOf("all", "zh", "en") ||
                it.tab !in setOf("following", "recommend", "circles", "hot") || (it.category != "all" && CIRCLES.none { c -> c.first == it.category })) fail(400, "query")
        }
    }

    private fun fail(status: Int, error: String): Nothing = throw Halt(json(mapOf("ok" to false, "error" to error), status))

    private fun Call.envelope(fields: Map<String, Any?>) = json(mapOf("ok" to true, "version" to 1, "csrf" to session.csrf) + fields)

    /** One page of the feed, the circles, a post with its top-level comments, or a reply thread. */
    private fun Call.page(q: Query, extra: Map<String, Any?> = emptyMap()): Reply {
        val viewer = member
        val shown = posts.filter {
            (q.posts == "all" || it.lang == q.posts) && (q.category == "all" || it.category == q.category) &&
                (q.text.isEmpty() || it.title.contains(q.text, true) || it.body.contains(q.text, true))
        }
        return when (q.op) {
            "circles" -> envelope(mapOf("circles" to CIRCLES.map { (key, names) ->
                mapOf("key" to key, "name" to if (q.lang == "zh") names.first else names.second, "posts" to posts.count { (q.posts == "all" || it.lang == q.posts) && it.category == key })
            }))
            "feed" -> {
                if (q.tab == "following" && viewer == null) return envelope(mapOf("items" to emptyList<Any>(), "requiresLogin" to true))
                val follows = portal.area<MemberArea>().follows
                val list = when (q.tab) {
                    "following" -> shown.filter { (viewer!!.id to it.author.toLong()) in follows }.sortedByDescending { it.id }
                    "hot" -> shown.sortedWith(compareByDescending<ForumPost> { it.baseLikes + it.likers.size + comments.count { c -> c.post == it.id } }.thenByDescending { it.id })
                    else -> shown.sortedByDescending { it.id }
                }
                envelope(paged(list, q.offset, "items") { postJson(it) })
            }
            else -> {
                val post = posts.firstOrNull { it.id == q.id } ?: fail(404, "帖子不存在")
                val fields = if (q.op == "post") paged(comments.filter { it.post == post.id && it.depth == 1 }, q.offset, "comments") { commentJson(it, true) }
                else {
                    val root = comments.firstOrNull { it.id == q.root && it.post == post.id && it.depth == 1 } ?: fail(404, "评论不存在")
                    mapOf("root" to commentJson(root, false)) + paged(comments.filter { it.root == root.id && it.depth > 1 }, q.offset, "comments") { commentJson(it, false) }
                }
                envelope(mapOf("post" to postJson(post)) + fields + extra)
            }
        }
    }

    private fun <T> paged(list: List<T>, offset: Int, key: String, row: (T) -> Map<String, Any?>): Map<String, Any?> {
        val more = list.size > offset + PAGE
        return mapOf(key to list.drop(offset).take(PAGE).map(row), "total" to list.size, "hasMore" to more, "cursor" to if (more) "o${offset + PAGE}" else "")
    }

    private fun name(id: Int) = portal.members.firstOrNull { it.id == id }?.name.orEmpty()

    private fun Call.postJson(post: ForumPost): Map<String, Any?> {
        val viewer = member?.id
        return mapOf(
            "id" to post.id, "title" to post.title, "body" to post.body, "language" to post.lang, "sourceName" to "", "date" to post.date,
            "category" to post.category, "url" to post.url,
            "author" to mapOf("id" to post.author, "name" to name(post.author), "avatar" to "",
                "following" to (viewer != null && (viewer to post.author.toLong()) in portal.area<MemberArea>().follows), "mine" to (viewer == post.author)),
            "media" to post.media.mapIndexed { index, url -> mapOf("id" to index + 1, "kind" to if (url.endsWith(".mp4")) "video" else "image", "url" to url) },
            "likes" to post.baseLikes + post.likers.size, "liked" to (viewer != null && viewer in post.likers), "comments" to comments.count { it.post == post.id }, "commentsOpen" to true,
        )
    }

    private fun Call.commentJson(comment: ForumComment, preview: Boolean): Map<String, Any?> {
        val viewer = member?.id
        val below = comments.filter { if (comment.depth == 1) it.root == comment.id && it.depth > 1 else it.parent == comment.id }
        return mapOf(
            "id" to comment.id, "parentId" to comment.parent, "rootId" to comment.root, "depth" to comment.depth, "authorId" to comment.author,
            "author" to name(comment.author), "date" to comment.date, "body" to comment.body,
            "replyTo" to (comments.firstOrNull { it.id == comment.parent }?.let { name(it.author) } ?: ""),
            "likes" to comment.likers.size, "liked" to (viewer != null && viewer in comment.likers), "canReply" to (viewer != null && comment.depth < 3), "replies" to below.size,
        ) + if (preview) mapOf("preview" to below.take(3).map { commentJson(it, false) }) else emptyMap()
    }

    /** A write on the post of an op=post query; the answer is that post's page, marked submitted. */
    private fun Call.write(q: Query): Reply {
        val member = signedIn()
        if (!csrfValid()) fail(403, "表单已失效")
        if (q.op != "post") fail(400, "op")
        val post = posts.firstOrNull { it.id == q.id } ?: fail(404, "帖子不存在")
        val publication = when (form["action"]) {
            "like" -> "".also { if (!post.likers.add(member.id)) post.likers -= member.id }
            "comment" -> {
                val body = form["body"].orEmpty().trim().takeIf { it.length in 1..5000 } ?: fail(400, "评论内容无效")
                val parentId = form["parent"]?.toLongOrNull() ?: fail(400, "parent")
                val parent = if (parentId == 0L) null else comments.firstOrNull { it.id == parentId && it.post == post.id } ?: fail(404, "回复对象不存在")
                if (parent != null && parent.depth >= 3) fail(400, "回复层级已达上限")
                val id = ++serial
                comments += ForumComment(id, post.id, parentId, parent?.root ?: id, (parent?.depth ?: 0) + 1, member.id, LocalDate.now().toString(), body)
                "published"
            }
            "report" -> "".also { reports += Triple(post.id, member.id, form["reason"].orEmpty().trim().takeIf { it.length in 10..1000 } ?: fail(400, "举报原因至少10字")) }
            "commentLike" -> {
                val comment = comments.firstOrNull { it.id == form["comment"]?.toLongOrNull() && it.post == post.id } ?: fail(404, "评论不存在")
                "".also { if (!comment.likers.add(member.id)) comment.likers -= member.id }
            }
            else -> fail(400, "action")
        }
        return page(q, mapOf("submitted" to true, "publication" to publication))
    }

    private fun Call.owned(id: Long): ForumDraft {
        val member = signedIn()
        return drafts[id]?.takeIf { it.owner == member.id } ?: fail(404, "草稿不存在")
    }

    private fun Call.discussion(draft: ForumDraft, fields: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val base = mapOf("ok" to true, "version" to 1, "csrf" to session.csrf)
        if (draft.postId > 0) return base + mapOf("submitted" to true, "postId" to draft.postId, "publication" to "published")
        return base + mapOf(
            "draft" to mapOf("id" to draft.id, "version" to draft.version, "title" to draft.title, "body" to draft.body, "category" to draft.category, "format" to draft.format),
            "media" to draft.media.map {
                mapOf("id" to it.id, "token" to it.token, "mime" to it.mime, "bytes" to it.bytes, "status" to if (it.data == null) "uploading" else "approved",
                    "url" to if (it.data == null) "" else sign(it.path, emptyMap()))
            },
            "partBytes" to PART_BYTES,
        ) + fields
    }

    /** One action on a draft, checked as the app checks it; a stale version is a conflict (409). */
    private fun Call.discuss(): Reply {
        val member = signedIn()
        if (!csrfValid()) fail(403, "表单已失效")
        val action = form["action"].orEmpty()
        val extra = mapOf(
            "save" to setOf("title", "body", "category"), "prepare" to setOf("mime", "bytes", "checksum", "clientKey", "chunking"),
            "part" to setOf("upload", "part"), "finish" to setOf("upload", "parts"), "remove" to setOf("upload"), "reorder" to setOf("order"), "submit" to emptySet(),
        )[action] ?: fail(400, "action")
        val keys = form.keys - setOf("csrf", "action")
        if (keys != extra + setOf("draft", "version") && !(action == "save" && keys == extra + setOf("draft", "version", "format"))) fail(400, "fields")
        val id = form["draft"]?.toLongOrNull() ?: fail(400, "draft")
        val version = form["version"]?.toLongOrNull() ?: fail(400, "version")
        val draft = if (action == "save" && id == 0L && version == 0L) ForumDraft(++serial, member.id).also { it.version = 0 } else owned(id)
        if (draft.postId > 0) fail(409, "草稿已提交")
        if (version != draft.version) fail(409, "草稿版本已变化")
        fun upload() = draft.media.firstOrNull { it.token == form["upload"] } ?: fail(404, "上传不存在")
        val fields: Map<String, Any?> = when (action) {
            "save" -> {
                val format = form["format"] ?: "discussion"
                val title = form.getValue("title")
                val body = form.getValue("body")
                if (format !in setOf("discussion", "short") || title.length > 250 || body.length > 10_000 || CIRCLES.none { it.first == form["category"] } ||
                    (format == "short" && body.codePointCount(0, body.length) > 1000)) fail(400, "草稿内容无效")
                draft.title = title; draft.body = body; draft.category = form.getValue("category"); draft.format = format; draft.version++
                drafts[draft.id] = draft
                emptyMap()
            }
            "prepare" -> {
                val mime = form.getValue("mime")
                val bytes = form.getValue("bytes").toLongOrNull() ?: 0
                if (mime !in setOf("image/jpeg", "image/png", "image/webp", "video/mp4") || bytes !in 1..(if (mime == "video/mp4") 100L else 20L) * 1024 * 1024 ||
                    !form.getValue("checksum").matches(Regex("[a-f0-9]{64}")) || !form.getValue("clientKey").matches(HEX32) || form["chunking"] != "small-parts-v1") fail(400, "文件无效")
                val upload = draft.media.firstOrNull { it.clientKey == form["clientKey"] } ?: run {
                    if (if (mime == "video/mp4") draft.media.isNotEmpty() else draft.media.size >= 3 || draft.media.any { it.mime == "video/mp4" }) fail(400, "附件数量已达上限")
                    ForumUpload(token(16), mime, bytes, form.getValue("checksum"), form.getValue("clientKey")).also { draft.media += it }
                }
                mapOf("upload" to upload.token, "ready" to (upload.data != null))
            }
            "part" -> {
                val upload = upload()
                val part = form.getValue("part").toIntOrNull()?.takeIf { it in 1..upload.partCount } ?: fail(400, "分片编号无效")
                val url = sign(upload.path, linkedMapOf("partNumber" to "$part", "uploadId" to upload.uploadId))
                mapOf("upload" to upload.token, "part" to mapOf("url" to url, "bytes" to upload.partSize(part), "headers" to mapOf("Content-Type" to upload.mime)))
            }
            "finish" -> {
                val upload = upload()
                val etags = Json.parseToJsonElement(form.getValue("parts")).jsonArray.mapIndexed { index, item ->
                    if (item.jsonObject["part_number"]?.jsonPrimitive?.intOrNull != index + 1) fail(400, "分片顺序无效")
                    item.jsonObject["etag"]?.jsonPrimitive?.content?.lowercase() ?: fail(400, "etag")
                }
                if (etags.size != upload.partCount || (1..upload.partCount).any { upload.parts[it]?.let(::md5) != etags[it - 1] }) fail(400, "分片校验不一致")
                val data = upload.parts.values.fold(ByteArray(0)) { all, part -> all + part }
                if (data.size.toLong() != upload.bytes || sha256(data) != upload.checksum) fail(400, "文件校验不一致")
                upload.data = data; upload.id = ++serial
                emptyMap()
            }
            "remove" -> emptyMap<String, Any?>().also { draft.media -= upload() }
            "reorder" -> {
                val order = Json.parseToJsonElement(form.getValue("order")).jsonArray.map { it.jsonPrimitive.content }
                if (order.sorted() != draft.media.map { it.token }.sorted()) fail(400, "排序无效")
                val sorted = order.map { token -> draft.media.first { it.token == token } }
                draft.media.clear(); draft.media += sorted
                emptyMap()
            }
            else -> {
                if (draft.format == "short") { if (draft.body.isBlank()) fail(400, "动态需为1至1000字") }
                else if (draft.title.trim().length < 10 || draft.body.trim().length < 30) fail(400, "标题至少10字，正文至少30字")
                if (draft.media.any { it.data == null }) fail(409, "附件未上传完成")
                val lang = if (Regex("[\\u4e00-\\u9fff]").containsMatchIn(draft.title + draft.body)) "zh" else "en"
                val post = ForumPost(++serial, lang, draft.category, member.id, LocalDate.now().toString(), 0, draft.title, draft.body, draft.media.map { "https://$MEDIA_HOST${it.path}" })
                posts += post
                draft.postId = post.id
                emptyMap()
            }
        }
        return json(discussion(draft, fields))
    }

    /** The object storage's part upload: a signed, live URL for this upload and part, the exact part size and type. */
    private fun Call.putPart(): Reply {
        val upload = drafts.values.flatMap { it.media }.firstOrNull { it.token == groups[1] && it.path == path } ?: throw Halt(status(404))
        val part = query["partNumber"]?.toIntOrNull() ?: 0
        // A partNumber outside 1..partCount, or an uploadId other than this upload's, gives 403
        // here. Alibaba Cloud OSS accepts part numbers from 1 to 10000 and answers an unknown
        // uploadId with 404 NoSuchUpload.
        if (!signed(upload.path, query) || query["uploadId"] != upload.uploadId || part !in 1..upload.partCount) throw Halt(status(403, "signature"))
        // Each part must have exactly partSize bytes here, else 400. OSS accepts any part from 100
        // KB to 5 GB, and only the last part may be smaller.
        if (body.size != upload.partSize(part) || exchange.requestHeaders.getFirst("Content-Type") != upload.mime) throw Halt(status(400, "part"))
        upload.parts[part] = body
        val etag = md5(body)
        return status(200).apply { headers += "ETag" to "\"$etag\"" }
    }

    /** A URL on the object storage for [path], with [params], good for ten minutes. */
    private fun sign(path: String, params: Map<String, String>): String {
        val all = params + mapOf("Expires" to "${System.currentTimeMillis() / 1000 + 600}", "OSSAccessKeyId" to "stand-in")
        return "https://$MEDIA_HOST$path?" + (all + ("Signature" to signature(path, all))).entries.joinToString("&") { "${it.key}=${it.value}" }
    }

    private fun signed(path: String, query: Map<String, String>): Boolean {
        val expires = query["Expires"]?.toLongOrNull() ?: return false
        return expires * 1000 > System.currentTimeMillis() && query["Signature"] == signature(path, query - "Signature")
    }

    // The signature here is a SHA-256 of this stub's random secret, the path and the sorted
    // parameters. OSS's V1 URL signature is instead an HMAC-SHA1 with the access key secret over
    // the method, Content-MD5, Content-Type, Expires and resource. Only URLs made by sign pass
    // signed.
    private fun signature(path: String, params: Map<String, String>) = sha256(secret + path + params.toSortedMap())
}
