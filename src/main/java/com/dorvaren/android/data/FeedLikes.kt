/*
 * Builds the query path for reading feed-item likes, checks the JSON reply against the requested
 * keys, and formats like counts for display. The key list given to path must also be given to
 * parse, which requires the reply items in that same order. parse enforces per-item consistency
 * rules. Only replies from a read carry a csrf token and sign-in flag.
 */
package com.dorvaren.android.data

import java.net.URLEncoder
import org.json.JSONObject

object FeedLikes {
    /**
     * A section name, a colon and a positive id with no leading zero and at most 15 digits:
     * "news:42" matches, "news:042" and "news:0" do not.
     */
    private val canonical = Regex("^(news|knowledge|analysis|health|community|product|member):[1-9][0-9]{0,14}$")
    fun supported(key: String) = canonical.matches(key)

    fun path(keys: List<String>): String {
        // Between 1 and 30 keys, with no duplicates.
        require(keys.size in 1..30 && keys.distinct() == keys)
        require(keys.all(FeedLikes::supported))
        // The comma-joined list is encoded as one query value, so each comma is sent as %2C.
        return "/feed-actions/?keys=${URLEncoder.encode(keys.joinToString(","), "UTF-8")}"
    }

    internal fun parse(reply: HttpReply, keys: List<String>, read: Boolean): FeedLikeEnvelope {
        if (reply.status != 200) throw HubHttpException(reply.status)
        val json = JSONObject(reply.body)
        val array = json.getJSONArray("items")
        // The reply must hold exactly one item per requested key.
        require(array.length() == keys.size)
        val items = List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val key = item.getString("key")
            require(key == keys[index])
            require(item.get("available") is Boolean && item.get("liked") is Boolean)
            // An unavailable item can never be liked.
            require(item.getBoolean("available") || !item.getBoolean("liked"))
            // Unavailable items get a null count, which label shows as a dash.
            val count = item.takeIf { it.getBoolean("available") }?.let {
                val likes = it.long("likes")
                val manual = it.long("manual_likes")
                val valid = it.long("valid_views")
                val hearts = it.long("view_hearts")
                // One heart per 25 valid views; the total is manual likes plus view hearts.
                require(hearts == valid / 25 && likes == manual + hearts)
                likes
            }
            FeedLike(key, item.getBoolean("available"), item.getBoolean("liked"), count)
        }
        // Write replies get an empty csrf and a null signedIn.
        val csrf = if (read) json.getString("csrf") else ""
        if (read) require(Regex("[A-Za-z0-9_-]{16,256}").matches(csrf))
        val signedIn = if (read) json.also { require(it.get("signedIn") is Boolean) }.getBoolean("signedIn") else null
        return FeedLikeEnvelope(items, csrf, signedIn)
    }

    private fun JSONObject.long(name: String): Long = get(name).let {
        // Checks the printed form, so negatives, fractions such as 12.0 and values over 15 digits
        // are rejected.
        require(it is Number && Regex("[0-9]{1,15}").matches(it.toString()))
        it.toLong()
    }

    fun label(count: Long?, language: String) = when {
        count == null || count < 0 -> "—"
        // For example, 1_234_567 in English gives 12 tenths and shows "1.2M". Other languages show
        // counts below 10_000 in full.
        language == "en" && count >= 1_000_000L -> "${decimal(count / 100_000)}M"
        language == "en" && count >= 1_000L -> "${decimal(count / 100)}K"
        count >= 10_000L -> "${decimal(count / 1_000)}万"
        else -> count.toString()
    }

    /**
     * Drops a zero tenth: 12 gives "1.2", 20 gives "2".
     */
    private fun decimal(tenths: Long) = (tenths / 10L).toString() + (tenths % 10L).takeIf { it != 0L }?.let { ".$it" }.orEmpty()
}
