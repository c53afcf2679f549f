/*
 * Builds reader endpoint paths, checks JSON replies from those endpoints and turns them into
 * reader models, and flattens a draft into form fields. A caller builds a path, sends the request,
 * passes the HttpReply to reply, then hands the checked object to context or upload. Every check
 * uses require, so a missing key, wrong type, bad pattern or out-of-range value throws rather than
 * yielding partial data.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

object ReaderContracts {
    fun canonical(url: String) = ArticleSocialContract.canonical(url)

    /**
     * An empty token is left out, otherwise it must be 32 lowercase hex characters; the origin is
     * dropped, leaving only the encoded path and query, e.g. /native/reader/?url=...&op=read.
     */
    fun path(url: String, op: String = "read", token: String = ""): String {
        require(op in setOf("read", "upload"))
        val article = canonical(url)
        require(token.isEmpty() || token.matches(Regex("[a-f0-9]{32}")))
        val builder = "$ORIGIN/native/reader/".toHttpUrl().newBuilder().addQueryParameter("url", article)
            .addQueryParameter("op", op)
        if (token.isNotEmpty()) builder.addQueryParameter("token", token)
        val built = builder.build()
        return "${built.encodedPath}?${built.encodedQuery}"
    }

    /**
     * Listed client errors become ReaderFailure with the server's error text cut to 500
     * characters, or a fixed fallback if no error string can be read; a 200 must carry ok true,
     * version 1 and a 48-hex csrf.
     */
    fun reply(r: HttpReply): JSONObject {
        if (r.status != 200) {
            // Client errors carry a server message; other statuses are plain HTTP failures.
            if (r.status !in setOf(400, 409, 422, 429)) throw HubHttpException(r.status)
            throw ReaderFailure(r.status, runCatching { JSONObject(r.body).getString("error").take(500) }.getOrDefault("操作失败，输入已保留"))
        }
        val item = JSONObject(r.body)
        require(item.get("ok") == true && item.get("version") == 1 && item.getString("csrf").matches(Regex("[a-f0-9]{48}")))
        return item
    }

    /**
     * Only Int or Long values of zero or more pass, so 3.0 or "3" throws.
     */
    private fun JSONObject.number(k: String) = get(k).let { require(it is Int || it is Long); it.toString().toLong().also { value -> require(value >= 0) } }
    private fun JSONObject.flag(k: String) = get(k).let { require(it is Boolean); it as Boolean }
    /**
     * Empty stays empty; a public cache URL must map to a non-empty image URL.
     */
    fun image(url: String) = if (url.isEmpty()) "" else if (publicImageCacheUrl(url)) Contracts.imageUrl(url).also { require(it.isNotEmpty()) } else PrivateMedia.image(url)

    /**
     * Enforces a 64-hex author key, at most 200 comments, unique comment ids and a commentCount no
     * smaller than the list returned.
     */
    fun context(o: JSONObject): ReaderContext {
        val authorObject = o.getJSONObject("author")
        val key = authorObject.getString("key"); require(key.matches(Regex("[a-f0-9]{64}"))); val name = authorObject.getString("name").also { require(it.length in 1..1000) }
        val author = ReaderAuthor(key, name, image(authorObject.getString("avatar")), authorObject.getString("bio").also { require(it.length <= 1000) }, authorObject.number("publishedAt"), authorObject.flag("following"))
        val arr = o.getJSONArray("comments"); require(arr.length() <= 200)
        val comments = (0 until arr.length()).map { i ->
            val comment = arr.getJSONObject(i)
            val images = comment.getJSONArray("images"); require(images.length() <= 3)
            // Parent may be 0, while id and authorId must be positive and depth 1 to 3.
            ReaderComment(comment.number("id").also { require(it > 0) }, comment.number("parent"), comment.number("depth").toInt().also { require(it in 1..3) }, comment.number("authorId").also { require(it > 0) }, comment.getString("author").also { require(it.length <= 1000) }, image(comment.getString("avatar")), comment.getString("body").also { require(it.length <= 8000) }, comment.number("createdAt"), comment.number("likes"), (0 until images.length()).map { image(images.getString(it)) }, comment.flag("aiGenerated"), comment.flag("liked"))
        }
        require(comments.map { it.id }.distinct().size == comments.size)
        return ReaderContext(author, o.number("likes"), o.flag("liked"), o.flag("disliked"), comments, o.number("commentCount").also { require(it >= comments.size) }, o.flag("commentsOpen"), o.flag("signedIn"))
    }

    fun upload(o: JSONObject): ReaderImage {
        val upload = o.getJSONObject("upload"); val token = upload.getString("token"); require(token.matches(Regex("[a-f0-9]{32}")))
        return ReaderImage(token, PrivateMedia.image(upload.getString("url")), upload.number("expiresAt"))
    }

    /**
     * Length counts code points of the trimmed body, so one emoji counts once; mentions send only
     * their ids, not names.
     */
    fun commentFields(d: ReaderDraft): Map<String, String> {
        val body = d.body.trim(); val length = body.codePointCount(0, body.length)
        require(length in 2..4000 && d.images.size <= 3 && d.reply >= 0 && d.mentions.size <= 5 && d.requestKey.matches(Regex("[a-f0-9]{32}")))
        require(d.images.map { it.token }.distinct().size == d.images.size && d.images.all { it.token.matches(Regex("[a-f0-9]{32}")) })
        require(d.mentions.all { it.first > 0 } && d.mentions.map { it.first }.distinct().size == d.mentions.size)
        return mapOf("body" to body, "reply" to d.reply.toString(), "repost" to if (d.repost) "1" else "0", "requestKey" to d.requestKey, "media" to JSONArray(d.images.map { it.token }).toString(), "mentions" to JSONArray(d.mentions.map { it.first }).toString())
    }
}
