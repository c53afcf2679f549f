/*
 * Checks the messages of a discussion-draft flow: the fields of each outgoing action, and the
 * server's JSON replies, which are read into a DiscussionResult. parse reads a reply's draft,
 * media, upload session and signed part, and throws as soon as any field breaks a fixed rule. text
 * holds the title and body rules, and both parse and validateAction use it. For chunked uploads,
 * signedPart checks one presigned part and returns the headers to send, and parts builds the
 * finish list that validateAction accepts for "finish". Nothing is stored between calls, and most
 * failures come from require as IllegalArgumentException.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl

object DiscussionContracts {
    /**
     * The action names validateAction accepts; "submit" takes no fields beyond draft and version.
     */
    val actions = setOf("save", "prepare", "part", "finish", "remove", "reorder", "submit")
    /**
     * Thirty-two lowercase hex characters, matched against the whole string; used for media
     * tokens, upload ids, clientKey and reorder entries.
     */
    private val token = Regex("[a-f0-9]{32}")

    // Reads a non-negative integral field, or returns the default when the key is absent.
    private fun number(item: org.json.JSONObject, key: String, default: Long = 0L): Long {
        if (!item.has(key)) return default
        val value = item.get(key)
        // A decimal such as 1.0 or a quoted "5" fails here instead of being coerced.
        require(value is Int || value is Long)
        val result = (value as Number).toLong()
        require(result >= 0)
        return result
    }
    fun text(title: String, body: String, category: String, submit: Boolean = false, format: String = "discussion") {
        require(format in setOf("discussion", "short"))
        // Lengths here count UTF-16 units, and the category must be one of
        // CommunityContracts.categories.
        require(title.length <= 250 && body.length <= 10_000 && category in CommunityContracts.categories)
        if (format == "short") {
            // Short bodies count code points, so a body of 1000 emoji is 2000 chars but passes
            // this check.
            require(body.codePointCount(0, body.length) <= 1000)
            require(!submit || ShortUpdate.valid(body)) { "动态需为1至1000字" }
        } else {
            // Lengths are taken after trim, so a title "  abc  " counts as 3 and fails on submit.
            if (submit) require(title.trim().length >= 10 && body.trim().length >= 30) {
                "标题至少10字，正文至少30字"
            }
        }
    }
    /**
     * With two images, another image may be added but a video may not; a video is accepted only
     * into an empty list.
     */
    fun canAdd(media: List<DiscussionAttachment>, video: Boolean) = if (video) media.isEmpty() else media.size < 3 && media.all { it.mime != "video/mp4" }
    fun parse(body: String, status: Int = 200): DiscussionResult {
        if (status != 200) throw HubHttpException(status)
        val root = org.json.JSONObject(body)
        // A missing "ok", "version" or "csrf" key throws JSONException from get rather than this
        // message.
        if (root["ok"] != true || root["version"] != 1 || !root.getString("csrf").matches(Regex("[a-f0-9]{48}"))) {
            throw IllegalArgumentException("发帖服务响应无效")
        }
        val draft = root.optJSONObject("draft")?.let {
            val id = number(it, "id")
            val version = number(it, "version")
            require(id > 0 && version > 0)
            // The stored draft is checked with submit false, so only the length and category
            // limits apply to it.
            DiscussionDraft(
                id,
                version,
                it.getString("title"),
                it.getString("body"),
                it.getString("category"),
                it.optString("format", "discussion")
            ).also { item -> text(item.title, item.body, item.category, false, item.format) }
        }
        val array = root.optJSONArray("media") ?: org.json.JSONArray()
        // At most three attachments, the same cap canAdd enforces on the client.
        require(array.length() <= 3)
        val media = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            val id = number(item, "id")
            val value = item.getString("token")
            val mime = item.getString("mime")
            val size = number(item, "bytes")
            val itemStatus = item.getString("status")
            val url = item.optString("url")
            require(
                value.matches(token) &&
                    mime in setOf("image/jpeg", "image/png", "image/webp", "video/mp4") &&
                    size in 1..(if (mime == "video/mp4") 100L * 1024 * 1024 else 20L * 1024 * 1024) &&
                    itemStatus in setOf("uploading", "quarantine", "approved", "rejected") &&
                    (itemStatus == "uploading" || id > 0)
            )
            if (url.isNotEmpty()) PrivateMedia.url(url)
            DiscussionAttachment(id, value, mime, size, url, itemStatus)
        }
        // Tokens must be unique, and a video may only appear on its own.
        require(media.map { it.token }.distinct().size == media.size && media.none {
            it.mime == "video/mp4"
        } || media.size == 1)
        val upload = root.optString("upload")
        require(upload.isEmpty() || upload.matches(token))
        // Defaults to 8 MiB when the key is absent; only 1 MiB or 8 MiB chunk sizes are accepted.
        val partBytesValue = number(root, "partBytes", 8L * 1024 * 1024)
        require(partBytesValue in setOf(1024L * 1024, 8L * 1024 * 1024))
        val partBytes = partBytesValue.toInt()
        val part = root.optJSONObject("part")?.let {
            val url = PrivateMedia.url(it.getString("url"))
            val size = number(it, "bytes")
            // One part is 1 byte to 8 MiB inclusive, so the toInt below cannot overflow.
            require(size in 1..<(8L * 1024 * 1024 + 1))
            val headersObject = it.optJSONObject("headers") ?: org.json.JSONObject()
            // Every header value must be a JSON string; a number or null fails.
            val headers = headersObject.keys().asSequence().associateWith { key ->
                require(headersObject.get(key) is String)
                headersObject.getString(key)
            }
            require(headers.size <= 20)
            DiscussionPart(url, headers, size.toInt())
        }
        // Present flags must be real booleans, because optBoolean below would also accept the
        // string "true".
        listOf("submitted", "ready", "duplicate", "reviewRejected").forEach {
            require(!root.has(it) || root.get(it) is Boolean)
        }
        val submitted = root.optBoolean("submitted")
        val postId = number(root, "postId")
        val publication = root.optString("publication")
        require(!submitted || (postId > 0 && publication in setOf("pending", "published", "rejected"))) { "提交结果未确认，请核对同一草稿" }
        // An unsubmitted reply must carry no postId or publication, and a submitted one no draft
        // or media.
        require(
            (submitted || (postId == 0L && publication.isEmpty())) &&
                (!submitted || draft == null && media.isEmpty())
        )
        val reviewRejected = root.optBoolean("reviewRejected")
        val rawReasons = root.optJSONArray("reviewReasons") ?: org.json.JSONArray()
        require(rawReasons.length() <= 20)
        val reasons = (0 until rawReasons.length()).map {
            val item = rawReasons.getJSONObject(it)
            // Reason ids are 2 to 32 uppercase letters, digits or underscores; only the labels are
            // kept.
            require(item.getString("id").matches(Regex("[A-Z0-9_]{2,32}")))
            val label = item.getString("label")
            require(label.length in 1..<301)
            label
        }
        // A review rejection is valid only on an unsubmitted draft with at least one reason.
        require(!reviewRejected || !submitted && draft != null && reasons.isNotEmpty())
        return DiscussionResult(draft, media, upload, root.optBoolean("ready"), partBytes, part, submitted, postId, publication, root.optBoolean("duplicate"), reviewRejected, reasons)
    }
    fun validateAction(action: String, fields: Map<String, String>) {
        require(action in actions)
        val base = setOf("draft", "version")
        val additions = when (action) {
            "save" -> setOf("title", "body", "category")
            "prepare" -> setOf("mime", "bytes", "checksum", "clientKey", "chunking")
            "part" -> setOf("upload", "part")
            "finish" -> setOf("upload", "parts")
            "remove" -> setOf("upload")
            "reorder" -> setOf("order")
            else -> emptySet()
        }
        // The key set must match exactly, so a missing or extra field fails; only save may also
        // add "format".
        require(fields.keys == base + additions || action == "save" && fields.keys == base + additions + "format")
        // A non-numeric draft or version throws NumberFormatException.
        val draft = fields.getValue("draft").toLong()
        val version = fields.getValue("version").toLong()
        // A save may start a new draft (both zero); every other action needs an existing one.
        require(if (action == "save") draft >= 0 && (draft == 0L && version == 0L || draft > 0 && version > 0) else draft > 0 && version > 0)
        if (action == "save") text(fields.getValue("title"), fields.getValue("body"), fields.getValue("category"), format = fields["format"] ?: "discussion")
        if (action in setOf("part", "finish", "remove")) require(fields.getValue("upload").matches(token))
        if (action == "prepare") {
            require(
                fields["mime"] in setOf("image/jpeg", "image/png", "image/webp", "video/mp4") &&
                    fields.getValue("bytes").toLong() in 1..(if (fields["mime"] == "video/mp4") 100L * 1024 * 1024 else 20L * 1024 * 1024) &&
                    fields.getValue("checksum").matches(Regex("[a-f0-9]{64}")) &&
                    fields.getValue("clientKey").matches(token) &&
                    fields["chunking"] == "small-parts-v1"
            )
        }
        // Part numbers run 1 to 100.
        if (action == "part") require(fields.getValue("part").toInt() in 1..100)
        if (action == "finish") {
            val parts = org.json.JSONArray(fields.getValue("parts"))
            require(parts.length() in 1..100)
            for (part in 0 until parts.length()) {
                val item = parts.getJSONObject(part)
                // Parts must be listed in order, numbered 1 to n without gaps; an etag is 32 hex
                // characters in either case.
                require(
                    item.getInt("part_number") == part + 1 &&
                        item.getString("etag").matches(Regex("[a-fA-F0-9]{32}"))
                )
            }
        }
        if (action == "reorder") {
            val order = org.json.JSONArray(fields.getValue("order"))
            // An empty order is allowed, and at most three tokens, matching the media cap.
            require(order.length() in 0..3)
            val values = (0 until order.length()).map { order.getString(it) }
            require(values.all { it.matches(token) } && values.distinct().size == values.size)
        }
    }
    fun parts(etags: List<String>, bytes: Long, partBytes: Int): String {
        // The etag count must equal the ceiling of bytes over partBytes: 20 MiB at 8 MiB gives
        // (20+8-1)/8 = 3 parts; zero bytes gives 0 and fails isNotEmpty.
        require(partBytes in setOf(1024 * 1024, 8 * 1024 * 1024) && etags.size == ((bytes + partBytes - 1) / partBytes).toInt() && etags.isNotEmpty())
        return org.json.JSONArray(etags.mapIndexed { index, etag ->
            require(etag.matches(Regex("[a-fA-F0-9]{32}")))
            org.json.JSONObject().put("part_number", index + 1).put("etag", etag)
        }).toString()
    }
    fun signedPart(part: DiscussionPart, index: Int, bytes: Int, now: Long): Map<String, String> {
        // toHttpUrl throws IllegalArgumentException if the returned string is not an http or https
        // URL.
        val url = PrivateMedia.live(part.url, now).toHttpUrl()
        // The URL's partNumber must equal index written in decimal, and the caller's byte count
        // must match the signed size.
        require(
            part.bytes == bytes &&
                url.queryParameter("partNumber") == index.toString() &&
                !url.queryParameter("uploadId").isNullOrBlank()
        )
        val headers = linkedMapOf<String, String>()
        // Names that differ only by case, such as Content-Type and content-type, are rejected.
        require(part.headers.keys.map { it.lowercase() }.distinct().size == part.headers.size)
        // Only content and OSS headers are allowed; length and host are checked rather than forwarded.
        part.headers.forEach { (name, value) ->
            val key = name.lowercase()
            // A CR or LF would split one value into extra header lines, so any value containing
            // one fails.
            require(!value.contains(Regex("[\\r\\n]")))
            val bounded = key in setOf("content-type", "content-md5", "content-length", "host") || key.startsWith("x-oss-")
            require(bounded)
            when (key) {
                "content-length" -> require(value.toLongOrNull() == bytes.toLong())
                "host" -> require(value == url.host)
                else -> headers[name] = value
            }
        }
        // Insertion order is kept, and content-length and host are never in the result.
        return headers
    }
}
