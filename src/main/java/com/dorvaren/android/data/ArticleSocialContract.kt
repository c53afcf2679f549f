/*
 * Turns portal article and health-post pages into a checked social state and builds the form posts
 * that act on them. A caller canonicalizes the URL, fetches the address from path, and passes the
 * reply to document. document reads the post's target, comments and CSRF token from the page, and
 * for articles unwraps a JSON envelope first. counts can then merge like totals from a feed reply,
 * and fields builds the POST fields for one action from that state, with receipt confirming the
 * redirect. Most malformed input ends in a failed require, which throws IllegalArgumentException.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object ArticleSocialContract {
    fun canonical(raw: String): String = ContentActions.canonical(raw).also {
        // Only an https portal URL is accepted, in zh or en, under articles or health/posts, with
        // a positive id without leading zeros and a trailing slash.
        require(Regex("^https://portal\\.example/(zh|en)/(articles|health/posts)/[1-9][0-9]*/$").matches(it))
    }

    // Articles are served through the runtime endpoint; other posts use their own path.
    fun path(raw: String): String {
        // OkHttp keeps an empty last segment after the trailing slash, so the id is the last
        // non-empty one: for /en/articles/42/ the result is /article-runtime.php?id=42&lang=en.
        val url = canonical(raw).toHttpUrl(); val id = url.pathSegments.last { it.isNotEmpty() }
        return if (url.encodedPath.contains("/articles/")) "/article-runtime.php?id=$id&lang=${url.pathSegments[0]}" else url.encodedPath
    }

    internal fun document(reply: HttpReply, raw: String): ArticleEnvelope {
        if (reply.status != 200) throw HubHttpException(reply.status)
        val url = canonical(raw).toHttpUrl(); val article = url.encodedPath.contains("/articles/")
        val json = if (article) JSONObject(reply.body) else null
        // The JSON value of ok must be the boolean true, not a string or a number.
        require(json == null || json.get("ok") == true)
        val html = json?.getString("interactions") ?: reply.body
        require(html.length <= 2_500_000)
        val doc = Jsoup.parse(html); require(doc.select(".social-box").size <= 1)
        // An absent input yields an empty string, but a repeated name fails.
        fun inputValue(form: Element, name: String): String = form.select("input").filter { it.attr("name") == name }.also { require(it.size <= 1) }.singleOrNull()?.attr("value").orEmpty()
        // A page with no social box gives the default, unavailable state and an empty token.
        val social = doc.select(".social-box").singleOrNull()
            ?: return ArticleEnvelope(ArticleSocial(), "")
        // Forms that act on the post itself, not on one of its comments.
        val contextForms = social.select("form").filter { inputValue(it, "target_kind") != "comment" && it.parents().none { parent -> parent.hasClass("comment") } }
        // All post-level forms must name the same non-empty kind and id pair.
        val context = contextForms.map { inputValue(it, "target_kind") to inputValue(it, "target_id") }
            .filter { it.first.isNotEmpty() }.distinct().also { require(it.size == 1) }.single()
        // The id from the page must match the id in the URL.
        val kind = context.first; val id = context.second; require(id.toLong() > 0 && Regex("[1-9][0-9]{0,14}").matches(id) && id == url.pathSegments.last { it.isNotEmpty() })
        // Articles may be news or farming, and health posts only health.
        require(if (article) kind in setOf("news", "farming") else kind == "health")
        social.select("form").forEach {
            // Every form, comment forms included, must POST to the interact endpoint, given as a
            // relative or an absolute URL.
            require(it.attr("method").equals("post", true) && it.attr("action") in setOf("/interact/", "$ORIGIN/interact/"))
            val targetKind = inputValue(it, "target_kind"); require(targetKind == kind || targetKind == "comment")
            if (targetKind == kind) require(inputValue(it, "target_id") == id)
        }
        // Articles carry the token in the JSON, and other pages have it scraped from the HTML.
        val csrf = json?.getString("csrf") ?: Contracts.csrf(html); require(Regex("[A-Za-z0-9_-]{16,256}").matches(csrf))
        val comments = social.select(".comment").also { require(it.size <= 200) }.map { node ->
            val depth = Regex("(?:^| )depth-([1-3])(?: |$)").find(node.className())?.groupValues?.get(1)?.toInt() ?: 1
            // Only forms whose nearest comment ancestor is this comment.
            val local = node.select("form").filter { it.parents().firstOrNull { p -> p.hasClass("comment") } === node }
            val parents = local.mapNotNull { f ->
                val value = if (inputValue(f, "target_kind") == "comment") inputValue(f, "target_id") else inputValue(f, "parent_id")
                value.takeIf { v -> Regex("[1-9][0-9]{0,14}").matches(v) }?.toLong()
            }.distinct()
            require(parents.size <= 1)
            val likes = local.flatMap { it.select("button") }.firstOrNull { it.attr("value") == "like" }
                ?.text()?.let { Regex("([0-9]+)$").find(it)?.groupValues?.get(1)?.toLong() } ?: 0
            val body = node.children().firstOrNull { it.tagName() == "p" }?.wholeText().orEmpty().also { require(it.length <= 8000) }
            // Replies are allowed only below depth 3 and only when a reply form is present. The AI
            // flag is read from the previous sibling element.
            ArticleComment(parents.firstOrNull() ?: 0, depth, node.selectFirst("strong")?.text().orEmpty(), body, node.selectFirst("small")?.text().orEmpty(), likes, depth < 3 && local.any { inputValue(it, "parent_id").isNotEmpty() }, node.previousElementSibling()?.attr("data-ai-generated") == "true")
        }
        // Positive comment ids must be unique, while comments with id 0 may repeat.
        require(comments.filter { it.id > 0 }.map { it.id }.distinct().size == comments.count { it.id > 0 })
        return ArticleEnvelope(
            ArticleSocial(
                available = true, kind = kind, id = id.toLong(),
                commentsOpen = contextForms.any { it.selectFirst("textarea[name=body]") != null },
                canReport = contextForms.any { inputValue(it, "action") == "report" }, comments = comments
            ), csrf
        )
    }

    /**
     * Farming posts are keyed as knowledge in the feed, so farming 7 gives knowledge:7.
     */
    fun feedKey(s: ArticleSocial): String = (if (s.kind == "farming") "knowledge" else s.kind) + ":" + s.id
    fun counts(reply: HttpReply, s: ArticleSocial): ArticleSocial {
        if (reply.status != 200) throw HubHttpException(reply.status)
        val items = JSONObject(reply.body).getJSONArray("items"); require(items.length() == 1)
        val item = items.getJSONObject(0); require(item.getString("key") == feedKey(s) && item.get("available") is Boolean && item.get("liked") is Boolean)
        if (!item.getBoolean("available")) return s.copy(available = false)
        // Only numbers whose string form is 1 to 15 digits pass, so negative values and values
        // such as 3.0 fail.
        fun long(name: String): Long = when (val v = item.get(name)) {
            is Number -> v.toString().takeIf { Regex("[0-9]{1,15}").matches(it) }?.toLong()
                ?: throw IllegalArgumentException("Failed requirement.")
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        val likes = long("likes"); val manual = long("manual_likes"); val valid = long("valid_views"); val hearts = long("view_hearts")
        // One heart per 25 valid views; total likes are manual likes plus hearts.
        require(hearts == valid / 25 && likes == manual + hearts)
        return s.copy(
            liked = item.getBoolean("liked"), hearts = likes, manualLikes = manual,
            viewHearts = hearts, validViews = valid
        )
    }

    fun fields(url: String, s: ArticleSocial, action: String, body: String = "", comment: Long = 0): Map<String, String> {
        require(s.available); val canonical = canonical(url)
        // A comment like targets the comment itself, and every other action targets the post.
        val base = mapOf("target_kind" to if (action == "commentLike") "comment" else s.kind,
            "target_id" to if (action == "commentLike") comment.toString() else s.id.toString(),
            "return" to canonical.removePrefix(ORIGIN))
        return when (action) {
            "like" -> base + mapOf("action" to "react", "reaction" to "like")
            "comment" -> {
                // Length is counted in code points after trimming.
                val text = body.trim(); require(s.commentsOpen && text.codePointCount(0, text.length) in 2..4000)
                // A reply needs a known parent comment that accepts replies, and parent_id is sent
                // only for a positive id.
                if (comment != 0L) require(s.comments.any { it.id == comment && it.canReply && it.depth < 3 })
                base + mapOf("action" to "comment", "body" to text) +
                    if (comment > 0L) mapOf("parent_id" to comment.toString()) else emptyMap()
            }
            "commentLike" -> {
                require(s.comments.any { it.id == comment && comment > 0L })
                base + mapOf("action" to "react", "reaction" to "like")
            }
            "report" -> {
                // A report needs 10 to 1000 code points after trimming.
                val text = body.trim(); require(s.canReport && text.codePointCount(0, text.length) in 10..1000)
                base + mapOf("action" to "report", "reason" to text)
            }
            else -> error("Invalid article action")
        }
    }

    /**
     * The redirect may point to the relative or the absolute canonical URL with
     * interaction=received.
     */
    fun receipt(reply: HttpReply, url: String): Boolean = reply.status == 303 && reply.location in setOf(
        canonical(url).removePrefix(ORIGIN) + "?interaction=received", canonical(url) + "?interaction=received"
    )
}
