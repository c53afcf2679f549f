/*
 * Decodes an editor-supplied JSON list of pinned articles into feed items, rejecting the whole
 * list on any off-schema entry, then places those pins ahead of the ordinary feed.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/** 编辑置顶的解码与合并规则。 */
object HomePins {
    fun parse(body: String, language: String): List<FeedItem> {
        require(language in setOf("zh", "en"))
        val root = JSONObject(body)
        require(root.getInt("schema") == 1)
        val pins = root.getJSONArray("items")
        require(pins.length() <= 20)
        val seen = linkedSetOf<String>()
        return (0 until pins.length()).map { index ->
            val pin = pins.getJSONObject(index)
            val key = pin.getString("key")
            // A key is "news:" plus a number without a leading zero; seen rejects repeats, and any
            // failed require throws IllegalArgumentException for the entire body.
            require(key.matches(Regex("""news:[1-9][0-9]*""")) && seen.add(key))
            val title = pin.getString("title").trim()
            require(title.isNotEmpty() && title.length <= 1000 && title.none { it.code < 0x20 })
            val url = pin.getString("url").toHttpUrl()
            val slug = key.substringAfter(':')
            // The link must be HTTPS on ORIGIN's host at port 443 with the exact article path for
            // this language and slug, e.g. key news:42 in "en" needs /en/articles/42/.
            require(
                url.scheme == "https" && url.host == ORIGIN.toHttpUrl().host && url.port == 443 &&
                    url.username.isEmpty() && url.password.isEmpty() &&
                    url.query == null && url.fragment == null &&
                    url.encodedPath == "/$language/articles/$slug/",
            )
            FeedItem(
                key = key,
                title = title,
                url = url.toString(),
                summary = "",
                category = "",
                byline = "",
                date = pin.optString("published_at").take(10),
                image = "",
                language = language,
            )
        }
    }

    fun merge(pinned: List<FeedItem>, ordinary: List<FeedItem>, query: String): List<FeedItem> {
        // Pinned copies win: ordinary items sharing a pinned key are dropped, then the trimmed
        // query filters titles of both, case-insensitively.
        val pins = pinned.filter { it.key.startsWith("news:") }.distinctBy { it.key }.take(20)
        val pinnedKeys = pins.map { it.key }.toSet()
        val orderedOrdinary = ordinary.filter { it.key !in pinnedKeys }
        return (pins + orderedOrdinary).filter { query.isBlank() || it.title.contains(query.trim(), true) }
    }
}
