/*
 * Builds request paths and form fields for learning-item social endpoints and validates their JSON
 * replies into a LearningSocialEnvelope. parse checks the status and envelope version, and that
 * the reply's type and id match the item derived from the URL. It also requires a 48-character hex
 * csrf token, at most 20 comments with unique positive ids, and a cursor whose format depends on
 * hasMore. Numbers and flags go through strict helpers that reject wrong JSON types. download
 * checks that a file item's link equals the expected download URL.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

object LearningSocialContract {
    /**
     * Accepts only a Number whose text is 1 to 15 digits, so negatives, 3.0 and the string "5" are
     * all rejected.
     */
    private fun integer(value: JSONObject, key: String): Long {
        val number = value[key] as? Number ?: throw IllegalArgumentException()
        require(number.toString().matches(Regex("[0-9]{1,15}")))
        return number.toLong()
    }

    fun path(url: String, cursor: String = ""): String {
        val item = LearningContracts.identity(url)
        // The cursor may be empty, the default, or up to 4096 lowercase hex digits and dots.
        require(cursor.length <= 4096 && cursor.matches(Regex("[a-f0-9.]*")))
        val suffix = "$ORIGIN/native/learning/".toHttpUrl().newBuilder()
            .addQueryParameter("type", item.kind)
            .addQueryParameter("id", item.id.toString())
            .addQueryParameter("lang", url.toHttpUrl().pathSegments[0])
            .addQueryParameter("cursor", cursor)
            .build()
        // Returns only the path and query, without scheme or host; an empty cursor is still sent
        // as "cursor=".
        return suffix.encodedPath + "?" + suffix.encodedQuery
    }

    internal fun parse(reply: HttpReply, url: String): LearningSocialEnvelope {
        // A non-200 reply becomes HubHttpException with the same status, which
        // LearningSocialClient lets propagate.
        if (reply.status != 200) throw HubHttpException(reply.status)
        val value = JSONObject(reply.body)
        val item = LearningContracts.identity(url)
        require(
            value["ok"] == true && value["version"] == 1 && value.getString("type") == item.kind &&
                integer(value, "id") == item.id
        )
        val csrf = value.getString("csrf")
        require(csrf.matches(Regex("[a-f0-9]{48}")))
        val rows = value.getJSONArray("items")
        require(rows.length() <= 20)
        val comments = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val itemId = integer(row, "id")
            require(itemId > 0)
            val body = row.getString("body")
            val name = row.getString("name")
            val time = row.getString("time")
            require(body.length <= 8000 && name.length <= 1000 && time.length <= 100)
            LearningComment(itemId, body, name, time)
        }
        // Duplicate comment ids reject the whole page.
        require(comments.map(LearningComment::id).toSet().size == comments.size)
        val cursor = value.getString("cursor")
        val hasMore = value.parseFlag("hasMore")
        // When hasMore is true the cursor must be hex, a dot, then 64 hex digits; when it is false
        // any hex-and-dot string, including an empty one, passes.
        require(cursor.length <= 4096 && cursor.matches(Regex("[a-f0-9.]*")) &&
            (!hasMore || cursor.matches(Regex("[a-f0-9]+\\.[a-f0-9]{64}"))))
        val submitted = value.parseFlag("submitted", false)
        val publication = value.optString("publication")
        val commentId = value.parseNumber("commentId", 0)
        // If publication is present it must be "pending", with submitted true and a positive
        // commentId. If it is absent, commentId must be 0, so commentId 7 with no publication
        // fails.
        val accepted = if (publication.isNotEmpty()) {
            publication == "pending" && submitted && commentId > 0
        } else {
            commentId == 0L
        }
        require(accepted)
        return LearningSocialEnvelope(LearningSocial(
            value.parseFlag("signedIn"), value.parseFlag("liked"), value.parseFlag("saved"),
            value.parseNumber("likes"), value.parseNumber("comments"), comments, cursor, hasMore,
            submitted, publication, commentId
        ), csrf)
    }

    /**
     * A missing key returns the default, or throws if there is none; a present key must be a
     * non-negative number of 1 to 15 digits, and JSON null is rejected.
     */
    private fun JSONObject.parseNumber(key: String, default: Long? = null): Long {
        if (!has(key)) return default ?: error("Missing learning number")
        val number = opt(key) as? Number ?: throw IllegalArgumentException()
        require(number.toString().matches(Regex("[0-9]{1,15}")))
        val result = number.toLong()
        require(result >= 0)
        return result
    }

    /**
     * Only a real JSON boolean passes, so the string "true" is rejected even though getBoolean
     * alone would accept it.
     */
    private fun JSONObject.parseFlag(key: String, default: Boolean? = null): Boolean {
        if (!has(key)) return default ?: error("Missing learning flag")
        require(opt(key) is Boolean)
        return getBoolean(key)
    }

    fun fields(action: String, body: String, request: String): Map<String, String> {
        require(action in setOf("like", "unlike", "favorite", "unfavorite", "comment"))
        return if (action == "comment") {
            val trimmed = body.trim()
            // The length is counted in code points, so a surrogate pair counts once; the trimmed
            // body must be 2 to 4000 code points and request must be 32 hex digits.
            val length = trimmed.codePointCount(0, trimmed.length)
            require(length in 2..4000 && request.matches(Regex("[a-f0-9]{32}")))
            mapOf("action" to action, "body" to trimmed, "request" to request)
        } else {
            mapOf("action" to action)
        }
    }

    /**
     * Rebuilds the expected download URL from the item's id and the first path segment of its URL,
     * and requires an exact match before handing it to LearningContracts.allowed.
     */
    fun download(detail: LearningDetail): String {
        require(detail.item.kind == "file")
        val item = LearningContracts.identity(detail.item.url)
        val language = item.url.toHttpUrl().pathSegments[0]
        val expected = "${LearningContracts.ORIGIN}/$language/download/${item.id}/"
        require(detail.download == expected)
        return LearningContracts.allowed(expected)
    }
}
