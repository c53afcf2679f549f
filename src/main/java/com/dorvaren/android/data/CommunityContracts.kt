/*
 * Validates a community service JSON response and builds typed page, post, comment and circle
 * objects from it, rejecting anything outside a strict contract. parse checks the status and ok
 * flag, then reads items, circles, post, root and comments through the private readers number,
 * text, flag and objects, which enforce types, sizes and ranges. Media URLs go through media and
 * post links through postUrl. Contract breaches throw IllegalArgumentException from require, while
 * bodies that are not JSON and server-reported errors throw CommunityFailure.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

object CommunityContracts {
    val tabs = listOf("following", "recommend", "circles", "hot")
    /**
     * circleName maps a key to a display name by its position in this list, so both name lists
     * must stay in the same order as this one.
     */
    val categories = listOf(
        "general", "pigs", "poultry", "cattle", "sheep-goats",
        "markets", "management", "liman-pig-conference"
    )

    /**
     * An unknown key gives index -1, which getOrElse turns into the key itself. Any language other
     * than "en" gets the second list.
     */
    fun circleName(key: String, language: String): String = (if (language == "en")
        listOf("General", "Pig farming", "Poultry", "Cattle", "Sheep & goats", "Markets", "Management", "Leman Swine Conference")
    else listOf("杂谈", "养猪圈", "家禽圈", "养牛圈", "羊业圈", "行情圈", "经营技术", "李曼养猪大会"))
        .getOrElse(categories.indexOf(key)) { key }

    // Accepts only plain HTTPS media URLs on the known image hosts; anything else becomes "".
    fun media(raw: String): String {
        // Raw-string checks run before OkHttp parses the URL. They reject backslashes, whitespace,
        // '#' and dot segments, including percent-encoded ones such as /%2E%2E/, in the part
        // before '?'.
        if (raw.isBlank() || Regex("[\\\\\\s#]").containsMatchIn(raw) ||
            Regex("(?:^|/)(?:\\.|%2e){1,2}(?:/|%2f|$)", RegexOption.IGNORE_CASE).containsMatchIn(raw.substringBefore('?'))) return ""
        val url = raw.toHttpUrlOrNull() ?: return ""
        val host = url.host
        // The port must be 443, either stated or as the https default. Allowed hosts are the two
        // fixed image hosts or an OSS bucket host such as b.oss-cn-x.aliyuncs.com. Only the path's
        // characters are checked, not the query.
        if (url.scheme != "https" || url.port != 443 || url.username.isNotEmpty() ||
            url.password.isNotEmpty() || url.fragment != null ||
            (host !in setOf("img.cdn.example", "img.media.example") &&
                !Regex("[a-z0-9-]+\\.oss(?:-[a-z0-9]+)+\\.aliyuncs\\.com").matches(host)) ||
            !Regex("/[A-Za-z0-9_./%~\\-]+").matches(url.encodedPath)) return ""
        // Returns the original string, not OkHttp's parsed form.
        return raw
    }

    fun postUrl(raw: String, id: Long? = null): String {
        // The link must be ORIGIN followed by /zh/ or /en/, then community/posts/<id>/ with a
        // trailing slash. The id has 1 to 15 digits and no leading zero.
        val match = Regex("^" + Regex.escape(ORIGIN) + "/(zh|en)/community/posts/([1-9][0-9]{0,14})/$").matchEntire(raw)
        require(match != null) { "Invalid community post URL" }
        // When an id is given, for example 42, the id in the URL must equal it.
        if (id != null) require(match.groupValues[2].toLong() == id)
        return raw
    }

    // Numbers must be non-negative integers below 2^53.
    private fun number(obj: JSONObject, key: String, fallback: Long? = null): Long {
        require(obj.has(key) || fallback != null)
        // fallback!! cannot fail here, because a missing key with no fallback has already failed
        // the require above.
        val value = if (obj.has(key)) obj.get(key) else return fallback!!
        // The digits-only test on toString rejects negatives, fractions and exponents. A JSON
        // value 12.0 parses as a Double whose text "12.0" fails the test.
        require(value is Number && value.toString().matches(Regex("[0-9]{1,16}"))) { "Invalid community number" }
        require(value.toLong() in 0 until 9007199254740992L)
        return value.toLong()
    }
    private fun flag(obj: JSONObject, key: String): Boolean {
        if (!obj.has(key)) return false
        require(obj.get(key) is Boolean)
        return obj.getBoolean(key)
    }
    private fun text(obj: JSONObject, key: String, fallback: String = "", max: Int = 200000): String {
        if (!obj.has(key)) return fallback
        // Numbers, booleans and null are rejected instead of being converted to text by getString.
        require(obj.get(key) is String)
        val value = obj.getString(key)
        require(value.length <= max)
        return value
    }
    private fun objects(array: JSONArray, max: Int): List<JSONObject> {
        require(array.length() <= max)
        // getJSONObject throws if an element is not an object, so an array with mixed value types
        // fails.
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun post(o: JSONObject): CommunityPost {
        val id = number(o, "id"); require(id > 0)
        val author = o.getJSONObject("author")
        val media = objects(o.getJSONArray("media"), 30).map { item ->
            val kind = text(item, "kind")
            require(kind in setOf("image", "video"))
            // A media entry with a disallowed URL makes the whole post fail instead of being
            // dropped.
            val url = media(text(item, "url")); require(url.isNotEmpty())
            val width = number(item, "width", 0L); val height = number(item, "height", 0L)
            require(width <= 100000 && height <= 100000)
            CommunityMedia(number(item, "id"), kind, url, width.toInt(), height.toInt())
        }
        require(media.map { it.id }.distinct().size == media.size)
        return CommunityPost(
            id, text(o, "title", max = 4000), text(o, "body"), text(o, "language", max = 32),
            text(o, "sourceName", max = 1000), text(o, "date", max = 100), text(o, "category", max = 100),
            postUrl(text(o, "url"), id), CommunityAuthor(
                number(author, "id"), text(author, "name", max = 1000), media(text(author, "avatar")),
                flag(author, "following"), flag(author, "mine")
            ), media, number(o, "likes"), flag(o, "liked"), number(o, "comments"), flag(o, "commentsOpen")
        )
    }

    private fun comment(o: JSONObject, child: Boolean = false): CommunityComment {
        val id = number(o, "id"); val parent = number(o, "parentId")
        val root = number(o, "rootId"); val depth = number(o, "depth")
        require(id > 0 && root > 0 && depth in 1..3)
        // A top-level comment has parent 0 and is its own root. Depth 2 or 3 needs a positive
        // parent other than itself and a root that is not itself, for example id 9, parent 5, root
        // 5.
        if (depth == 1L) require(parent == 0L && root == id)
        else require(parent > 0 && parent != id && root != id)
        // Previews are read one level deep: nested comments pass child = true, so their own
        // preview arrays are ignored.
        val preview = if (child) emptyList() else o.optJSONArray("preview")
            ?.let { objects(it, 20).map { p -> comment(p, true) } } ?: emptyList()
        require(preview.all { it.rootId == root && it.depth > 1 } &&
            preview.distinctBy { it.id }.size == preview.size)
        return CommunityComment(
            id, parent, root, depth.toInt(), number(o, "authorId", 0L), text(o, "author", max = 1000),
            media(text(o, "avatar")), text(o, "date", max = 100), text(o, "body"),
            text(o, "replyTo", max = 1000), number(o, "likes", 0L), flag(o, "liked"), flag(o, "canReply"),
            number(o, "replies", 0L), preview, text(o, "aiKind", max = 100), flag(o, "needsHuman")
        )
    }

    fun parse(body: String, status: Int, request: CommunityQuery): CommunityPage {
        request.url()
        // A body that is not JSON becomes a CommunityFailure whatever the status, and the status
        // is kept.
        val json = try { JSONObject(body) } catch (e: Exception) { throw CommunityFailure(status, "Invalid community response") }
        // A missing ok field counts as failure, and the server's error text becomes the exception
        // message.
        if (status != 200 || json.optBoolean("ok") != true)
            throw CommunityFailure(status, json.optString("error", "Community unavailable"))
        // Every successful response must declare version 1 and carry a csrf token of 48 lowercase
        // hex characters.
        require(number(json, "version") == 1L && text(json, "csrf").matches(Regex("[a-f0-9]{48}"))) {
            "Community security response invalid"
        }
        val items = json.optJSONArray("items")?.let { objects(it, 20).map(::post) } ?: emptyList()
        require(items.distinctBy { it.id }.size == items.size)
        val circles = json.optJSONArray("circles")?.let { array ->
            objects(array, 30).map { item ->
                val key = text(item, "key")
                require(key in categories)
                CommunityCircle(key, text(item, "name", max = 200), number(item, "posts"))
            }
        } ?: emptyList()
        require(circles.distinctBy { it.key }.size == circles.size)
        val post = json.optJSONObject("post")?.let(::post)
        // For post and thread requests, the returned post must be the one that was asked for.
        if (request.op in setOf("post", "thread")) require(post != null && post.id == request.id) { "Community post identity mismatch" }
        // A root object without a positive id, such as {}, is treated as absent.
        val root = json.optJSONObject("root")?.takeIf { it.optLong("id") > 0 }?.let(::comment)
        val comments = json.optJSONArray("comments")?.let { objects(it, 20).map(::comment) } ?: emptyList()
        require(comments.distinctBy { it.id }.size == comments.size)
        // A thread needs the requested top-level root, and every listed comment must be a reply
        // within that thread.
        if (request.op == "thread") require(root != null && root.id == request.root && root.depth == 1 &&
            comments.all { it.rootId == request.root && it.depth > 1 }) { "Community thread identity mismatch" }
        // A post page may list only top-level comments.
        if (request.op == "post") require(comments.all { it.depth == 1 })
        val cursor = text(json, "cursor", max = 8000)
        val hasMore = flag(json, "hasMore")
        // hasMore = true with an empty cursor is rejected. An empty cursor is allowed otherwise.
        require(cursor.matches(Regex("[A-Za-z0-9_.%\\-]*")) && (!hasMore || cursor.isNotEmpty()))
        return CommunityPage(
            items, circles, post, root, comments, number(json, "total", 0L), cursor, hasMore,
            flag(json, "requiresLogin"), flag(json, "submitted"), text(json, "publication", max = 50)
        )
    }
}
