/*
 * The stand-in for the portal: the native reader's exchange (data/ReaderContracts.kt),
 * `/native/reader/?url=<canonical>&op=read|upload[&token=]`. The context of an article, its likes and its
 * comments come from the home area's state, so what the reader writes the article's social box shows, and
 * back. Comment images are uploaded under the token the app picks and kept for the member who sent them.
 */
package com.dorvaren.stub

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

const val READER_MEDIA_HOST = "dorvaren-reader.oss-cn-hangzhou.aliyuncs.com"

class ReaderUpload(val token: String, val owner: Int, val mime: String, val bytes: ByteArray) {
    /** The month of the upload, as its path on the object storage names it. */
    val month: String = LocalDate.now().toString().take(7).replace('-', '/')
}

class ReaderArea(portal: Portal) : Area(portal) {
    private val home get() = portal.area<HomeArea>()
    val uploads = mutableMapOf<String, ReaderUpload>()
    /** The image tokens of each comment written through the reader. */
    val images = mutableMapOf<Long, List<String>>()
    /** The comment each requestKey wrote, so a comment sent again is stored once. */
    val requests = mutableMapOf<String, Long>()
    private val secret = token(16)

    init {
        get("/native/reader/") { reader(false) }
        post("/native/reader/") { reader(true) }
        get("/swy/hub/media/\\d{4}/\\d{2}/([a-f0-9]{32})\\.(jpg|png|webp)", READER_MEDIA_HOST) {
            val upload = uploads[groups[1]] ?: throw Halt(status(404))
            val expires = query["Expires"]?.toLongOrNull() ?: 0
            // An expired or wrong signature gives 403 with a plain-text body here, where OSS
            // answers 403 with an XML error document.
            if (expires * 1000 < System.currentTimeMillis() || query["Signature"] != signature(path, expires)) throw Halt(status(403, "signature"))
            Reply(200, upload.bytes, upload.mime)
        }
    }

    private fun fail(code: Int, message: String): Nothing = throw Halt(json(mapOf("error" to message), code))

    private fun Call.ok(values: Map<String, Any?> = emptyMap()) = json(mapOf("ok" to true, "version" to 1, "csrf" to session.csrf) + values)

    private fun Call.reader(write: Boolean): Reply {
        val url = Regex(Regex.escape(ORIGIN) + "/(zh|en)/(articles|health/posts)/([0-9]+)/").matchEntire(query["url"].orEmpty()) ?: return status(400)
        val article = home.find(url.groupValues[1], url.groupValues[3].toLong(), url.groupValues[2] != "articles") ?: return status(404)
        if (write && !csrfValid()) fail(400, "页面已过期，请刷新")
        return when (query["op"]) {
            "read" -> if (write) act(article, signedIn()) else ok(context(article))
            "upload" -> upload(query["token"].orEmpty(), write)
            else -> status(400)
        }
    }

    private fun Call.context(article: NewsArticle): Map<String, Any?> {
        val liker = with(home) { liker() }
        val comments = home.thread(article.key, 0)
        val author = article.row.getValue("author")
        return mapOf(
            "author" to mapOf("key" to sha256(author), "name" to author, "avatar" to "", "bio" to "", "following" to false,
                "publishedAt" to LocalDate.parse(article.row.getValue("date")).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()),
            "likes" to home.likes[article.key].orEmpty().size, "liked" to (liker in home.likes[article.key].orEmpty()), "disliked" to false,
            "comments" to comments.take(200).map { c ->
                mapOf("id" to c.id, "parent" to c.parent, "depth" to c.depth, "authorId" to c.member,
                    "author" to c.author, "avatar" to "", "body" to c.body, "likes" to c.likers.size, "liked" to (liker in c.likers),
                    "createdAt" to LocalDateTime.parse(c.time).atZone(ZoneId.systemDefault()).toEpochSecond(),
                    "images" to images[c.id].orEmpty().map { signed(uploads.getValue(it)) }, "aiGenerated" to false)
            },
            "commentCount" to comments.size, "commentsOpen" to true, "signedIn" to (member != null),
        )
    }

    private fun Call.act(article: NewsArticle, member: Member): Reply {
        val liker = "m${member.id}"
        val likes = home.likes.getOrPut(article.key) { mutableSetOf() }
        when (val action = form["action"]) {
            "like" -> likes += liker
            "unlike" -> likes -= liker
            "commentLike", "commentUnlike" -> {
                val comment = home.thread(article.key, 0).firstOrNull { it.id == form["comment"]?.toLongOrNull() } ?: fail(422, "评论不存在")
                if (action == "commentLike") comment.likers += liker else comment.likers -= liker
            }
            "report" -> {
                val reason = form["reason"].orEmpty().trim()
                if (reason.length !in 10..1000) fail(422, "举报原因需要10到1000个字")
                home.reports += Triple(article.key, member.id, reason)
            }
            "comment" -> return comment(article, member)
            else -> fail(400, "未知操作")
        }
        return ok()
    }

    private fun Call.comment(article: NewsArticle, member: Member): Reply {
        val key = form["requestKey"].orEmpty()
        if (!key.matches(Regex("[a-f0-9]{32}"))) fail(400, "请求无效")
        requests[key]?.let { return ok(mapOf("commentId" to it, "publication" to "published")) }
        val body = form["body"].orEmpty().trim()
        if (body.codePointCount(0, body.length) !in 2..4000) fail(422, "评论需要2到4000个字")
        val reply = form["reply"]?.toLongOrNull() ?: fail(400, "请求无效")
        val parent = if (reply == 0L) null else home.comments.firstOrNull { it.id == reply && it.key == article.key } ?: fail(422, "回复的评论不存在")
        if ((parent?.depth ?: 0) >= 3) fail(422, "该评论不能继续回复")
        val media = Json.parseToJsonElement(form["media"] ?: "[]").jsonArray.map { it.jsonPrimitive.content }
        if (media.size > 3 || media.any { uploads[it]?.owner != member.id }) fail(409, "图片已失效，请重新上传")
        val mentioned = Json.parseToJsonElement(form["mentions"] ?: "[]").jsonArray.map { it.jsonPrimitive.content.toInt() }
        if (mentioned.size > 5 || mentioned.any { id -> portal.members.none { it.id == id } }) fail(422, "提及的会员不存在")
        val comment = home.addComment(article.key, parent, member, body)
        images[comment.id] = media
        requests[key] = comment.id
        return ok(mapOf("commentId" to comment.id, "publication" to "published"))
    }

    private fun Call.upload(token: String, write: Boolean): Reply {
        if (!token.matches(Regex("[a-f0-9]{32}"))) return status(400)
        val member = signedIn()
        if (write) {
            val file = parts.firstOrNull { it.filename != null } ?: fail(400, "缺少图片")
            val mime = file.type?.takeIf { it in setOf("image/jpeg", "image/png", "image/webp") } ?: fail(422, "请选择 JPEG、PNG 或 WEBP 图片")
            if (uploads[token].let { it != null && it.owner != member.id }) fail(409, "图片令牌已被占用")
            uploads[token] = ReaderUpload(token, member.id, mime, file.bytes)
        }
        val upload = uploads[token]?.takeIf { it.owner == member.id } ?: return status(404)
        return ok(mapOf("upload" to mapOf("token" to token, "url" to signed(upload), "expiresAt" to System.currentTimeMillis() / 1000 + 600)))
    }

    /** A signed url of the image on the object storage, good for ten minutes. */
    private fun signed(upload: ReaderUpload): String {
        val path = "/swy/hub/media/${upload.month}/${upload.token}." + mapOf("image/jpeg" to "jpg", "image/png" to "png").getOrDefault(upload.mime, "webp")
        val expires = System.currentTimeMillis() / 1000 + 600
        // The signature here is the hex SHA-256 of a per-portal secret, the path and the expiry,
        // and the access key id is a fixed word. Real OSS signed URLs instead carry a URL-encoded
        // Base64 HMAC-SHA1, keyed with the access key secret, over the method, content headers,
        // expiry and resource.
        return "https://$READER_MEDIA_HOST$path?Expires=$expires&OSSAccessKeyId=stand-in&Signature=${signature(path, expires)}"
    }

    private fun signature(path: String, expires: Long) = sha256("$secret$path$expires")
}
