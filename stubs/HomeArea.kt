/*
 * The stand-in for the portal: home feed and public articles. Feeds per channel
 * and language with cursors, the home pins, article bodies and health post pages, the social box of each
 * article with its comments, likes and reports, the like counts of feed cards, topic feeds, and the
 * recommendation preferences and read events of each member. Articles come from seed/articles.tsv, one line
 * per language version; "und" lines carry no language tag and go out in both feeds.
 *
 * Other areas whose cards share /native/feed/ (sourcing channels, say) implement [FeedSource]; this area
 * pages what they return.
 */
package com.dorvaren.stub

/** Cards for /native/feed/ requests this area does not serve: (key, card html), or null when not the source's. */
interface FeedSource {
    fun feedCards(call: Call): List<Pair<String, String>>?
}

class NewsArticle(val row: Map<String, String>) {
    val id = row.getValue("id").toLong()
    val kind = row.getValue("kind")
    val lang = row.getValue("lang")
    val topics = row.getValue("topics").split(',')
    val key = "$kind:$id"
    fun path(language: String) = if (kind == "health") "/$language/health/posts/$id/" else "/$language/articles/$id/"
    fun shows(language: String) = lang == language || lang == "und"
}

class NewsComment(val id: Long, val key: String, val parent: Long, val depth: Int, val member: Int, val author: String, val body: String, val time: String) {
    val likers = mutableSetOf<String>()
}

class Preferences(var enabled: Boolean = true, var version: Long = 1, var interests: List<String> = emptyList())

class HomeArea(portal: Portal) : Area(portal) {
    val articles = portal.seed("articles.tsv").map(::NewsArticle)
    /** Likers of each feed key ("news:101"), members as "m<id>" and guests as "s<session>". */
    val likes = mutableMapOf<String, MutableSet<String>>()
    val comments = mutableListOf<NewsComment>()
    /** (key, member id, reason) of each report. */
    val reports = mutableListOf<Triple<String, Int, String>>()
    val preferences = mutableMapOf<Int, Preferences>()
    /** (member id, type, id) of each read event. */
    val events = mutableListOf<Triple<Int, String, Long>>()
    private var commentSerial = 7000L

    init {
        get("/native/feed/") { feed() }
        get("/native/home-pins/") {
            val lang = query["lang"].orEmpty()
            json(mapOf("schema" to 1, "items" to articles.filter { it.lang == lang && it.row["pinned"] == "1" }.map {
                mapOf("key" to it.key, "title" to it.row["title"], "url" to ORIGIN + it.path(lang), "published_at" to it.row["date"])
            }))
        }
        get("/native/article-body/") {
            if (query["company"] != null) return@get portal.area<SourcingArea>().companyArticle(this)
            val article = find(query["lang"].orEmpty(), query["id"]?.toLongOrNull(), query["kind"] == "health") ?: return@get status(404)
            html("<html><body>${detail(article)}</body></html>")
        }
        get("/(zh|en)/health/posts/(\\d+)/") {
            val article = find(groups[1], groups[2].toLong(), true) ?: return@get status(404)
            html("<html><body>${detail(article)}<input type=\"hidden\" name=\"csrf\" value=\"${session.csrf}\">${socialBox(article, groups[1])}</body></html>")
        }
        get("/article-runtime.php") {
            val lang = query["lang"].orEmpty()
            val article = find(lang, query["id"]?.toLongOrNull(), false) ?: return@get status(404)
            json(mapOf("ok" to true, "interactions" to socialBox(article, lang), "csrf" to session.csrf))
        }
        post("/interact/") { interact() }
        get("/feed-actions/") {
            val keys = query["keys"].orEmpty().split(',')
            json(mapOf("items" to keys.map { likeState(it) }, "csrf" to session.csrf, "signedIn" to (member != null)))
        }
        post("/feed-actions/") {
            val key = form["key"].orEmpty()
            if (!csrfValid() || !Regex("(news|knowledge|analysis|health|community|product|member):[1-9][0-9]{0,14}").matches(key)) return@post status(400)
            likes.getOrPut(key) { mutableSetOf() } += liker()
            json(mapOf("items" to listOf(likeState(key))))
        }
        get("/recommendations/") { json(prefsJson(signedIn()) + mapOf("csrf" to session.csrf, "choices" to TOPIC_LABELS.mapValues { listOf(it.value.second, it.value.first) })) }
        post("/recommendations/") {
            val member = signedIn()
            if (!csrfValid()) return@post status(400)
            val prefs = preferences.getOrPut(member.id) { Preferences() }
            when (form["action"]) {
                "preferences" -> {
                    prefs.enabled = form["enabled"] == "1"
                    prefs.interests = form.filterKeys { it.startsWith("interests[") }.values.filter { it in TOPIC_KEYS }.distinct()
                    prefs.version++
                }
                "clear" -> {
                    prefs.interests = emptyList()
                    events.removeAll { it.first == member.id }
                    prefs.version++
                }
                "event" -> if (prefs.enabled) events += Triple(member.id, form["type"].orEmpty(), form["id"]?.toLongOrNull() ?: return@post status(400))
                else -> return@post status(400)
            }
            json(prefsJson(member) + mapOf("ok" to true))
        }
    }

    fun find(lang: String, id: Long?, health: Boolean) =
        articles.firstOrNull { it.id == id && (it.kind == "health") == health && it.shows(lang) && (it.lang == lang || articles.none { a -> a.id == id && a.lang == lang }) }

    private fun Call.feed(): Reply {
        val lang = query["lang"].orEmpty()
        val channel = query["channel"].orEmpty()
        val topic = query["topic"].orEmpty()
        val filter = query["filter"].orEmpty()
        val cards = when {
            topic in TOPIC_KEYS && channel == "industry" -> articles.filter { it.shows(lang) && topic in it.topics }
            channel in setOf("industry", "knowledge", "health") -> articles.filter {
                it.shows(lang) && it.kind == (if (channel == "industry") "news" else channel) &&
                    (filter == "all" || it.row["filter"] == filter) && (topic.isEmpty() || topic in it.topics)
            }
            else -> null
        }?.let { list -> if (query["sort"] == "new") list.sortedByDescending { it.row["date"] } else list.sortedBy { it.id } }
            ?.map { it.key to card(it, lang) }
            ?: portal.areas.filterIsInstance<FeedSource>().firstNotNullOfOrNull { it.feedCards(this) }
            ?: emptyList()
        val offset = query["cursor"]?.takeIf { it.isNotEmpty() }?.let { Regex("o([0-9]+)").matchEntire(it)?.groupValues?.get(1)?.toInt() ?: return status(400) } ?: 0
        val page = cards.drop(offset).take(PAGE)
        val more = offset + PAGE < cards.size
        return json(mapOf("html" to page.joinToString("") { it.second }, "cursor" to if (more) "o${offset + PAGE}" else "", "hasMore" to more, "count" to page.size, "keys" to page.map { it.first }))
    }

    private fun card(article: NewsArticle, lang: String): String {
        val row = article.row
        val tags = article.topics.filter { it in TOPIC_LABELS }.joinToString("") {
            "<a data-topic=\"$it\">#${esc(TOPIC_LABELS.getValue(it).let { label -> if (lang == "zh") label.first else label.second })}</a>"
        }
        return "<div class=\"stream-card\" data-stream-key=\"${article.key}\" data-content-language=\"${article.lang}\">" +
            "<h3><a href=\"${article.path(lang)}\">${esc(row.getValue("title"))}</a></h3>" +
            "<p class=\"home-byline\"><time>${row["date"]}</time> ${esc(row.getValue("author"))}</p><p>${esc(row.getValue("summary"))}</p>" +
            "<div class=\"stream-topic-tags\">$tags</div></div>"
    }

    private fun detail(article: NewsArticle) = "<div class=\"article-detail\"><h1>${esc(article.row.getValue("title"))}</h1>" +
        "<div class=\"article-meta\">${esc(article.row.getValue("author"))} · ${article.row["date"]}</div><div class=\"article-body\">" +
        article.row.getValue("body").split('|').joinToString("") { "<p>${esc(it)}</p>" } + "</div></div>"

    /** The social kind of the forms: news, farming for knowledge articles, health for health posts. */
    private fun socialKind(article: NewsArticle) = if (article.kind == "knowledge") "farming" else article.kind

    private fun form(fields: Map<String, String>, inner: String) = "<form method=\"post\" action=\"/interact/\">" +
        fields.entries.joinToString("") { "<input type=\"hidden\" name=\"${it.key}\" value=\"${esc(it.value)}\">" } + inner + "</form>"

    private fun Call.socialBox(article: NewsArticle, lang: String): String {
        val target = mapOf("target_kind" to socialKind(article), "target_id" to article.id.toString(), "return" to article.path(lang))
        return "<div class=\"social-box\">" +
            form(target + ("action" to "react"), "<button name=\"reaction\" value=\"like\">${likes[article.key].orEmpty().size}</button>") +
            form(target + ("action" to "comment"), "<textarea name=\"body\"></textarea><button>Send</button>") +
            form(target + ("action" to "report"), "<textarea name=\"reason\"></textarea><button>Report</button>") +
            thread(article.key, 0).joinToString("") { c ->
                "<div class=\"comment depth-${c.depth}\"><strong>${esc(c.author)}</strong><small>${c.time}</small><p>${esc(c.body)}</p>" +
                    form(mapOf("target_kind" to "comment", "target_id" to c.id.toString(), "return" to article.path(lang), "action" to "react"),
                        "<button name=\"reaction\" value=\"like\">${c.likers.size}</button>") +
                    (if (c.depth < 3) form(target + mapOf("action" to "comment", "parent_id" to c.id.toString()), "<textarea name=\"body\"></textarea>") else "") +
                    "</div>"
            } + "</div>"
    }

    /** Stores a new comment of [member] on [key], a reply one level below [parent] when given. */
    fun addComment(key: String, parent: NewsComment?, member: Member, body: String) =
        NewsComment(++commentSerial, key, parent?.id ?: 0, (parent?.depth ?: 0) + 1, member.id, member.name, body, java.time.LocalDateTime.now().withNano(0).toString())
            .also { comments += it }

    /** Comments of a post in thread order, each followed by its replies. */
    fun thread(key: String, parent: Long): List<NewsComment> =
        comments.filter { it.key == key && it.parent == parent }.flatMap { listOf(it) + thread(key, it.id) }

    private fun Call.interact(): Reply {
        if (!csrfValid()) return status(400)
        val kind = form["target_kind"].orEmpty()
        val id = form["target_id"]?.toLongOrNull() ?: return status(400)
        val comment = if (kind == "comment") comments.firstOrNull { it.id == id } ?: return status(404) else null
        val key = comment?.key ?: ((if (kind == "farming") "knowledge" else kind) + ":$id")
        val article = articles.firstOrNull { it.key == key } ?: return status(404)
        if (form["return"] !in setOf(article.path("zh"), article.path("en"))) return status(400)
        val reply = redirect(form["return"] + "?interaction=received")
        when (form["action"]) {
            "react" -> if (form["reaction"] != "like") return status(400)
                else if (comment != null) comment.likers += liker()
                else likes.getOrPut(key) { mutableSetOf() } += liker()
            "comment" -> {
                val member = signedIn()
                val body = form["body"].orEmpty().trim()
                val parent = form["parent_id"]?.toLongOrNull()?.let { p -> comments.firstOrNull { it.id == p && it.key == key } ?: return status(400) }
                if (body.codePointCount(0, body.length) !in 2..4000 || (parent?.depth ?: 0) >= 3) return status(422)
                addComment(key, parent, member, body)
                reply.headers += "x-hub-publication-status" to "published"
            }
            "report" -> {
                val member = signedIn()
                val reason = form["reason"].orEmpty().trim()
                if (reason.length !in 10..1000) return status(422)
                reports += Triple(key, member.id, reason)
            }
            else -> return status(400)
        }
        return reply
    }

    fun Call.liker() = member?.let { "m${it.id}" } ?: "s${session.id}"

    private fun Call.likeState(key: String): Map<String, Any> {
        val article = articles.firstOrNull { it.key == key }
        val manual = likes[key].orEmpty().size
        val views = article?.row?.get("views")?.toInt() ?: 0
        return mapOf("key" to key, "available" to true, "liked" to (liker() in likes[key].orEmpty()), "likes" to manual + views / 25,
            "manual_likes" to manual, "valid_views" to views, "view_hearts" to views / 25)
    }

    private fun prefsJson(member: Member): Map<String, Any> = preferences.getOrPut(member.id) { Preferences() }.let {
        mapOf("preferences" to mapOf("enabled" to it.enabled, "version" to it.version, "interests" to it.interests))
    }

    companion object {
        const val PAGE = 4
        /** The topic keys of the app (TopicContracts.keys), used for tags and interests. */
        val TOPIC_KEYS = setOf(
            "pigs", "poultry", "cattle", "sheep", "nutrition", "health", "biosecurity", "equipment", "markets", "management",
            "breeding", "weaning", "youngstock", "vaccination", "parasites", "prevention", "ventilation", "housing", "water", "manure",
            "feedcost", "forage", "additives", "feedformulation", "environment", "digital", "policy", "welfare", "safety", "breedingstock"
        )
        /** Labels (zh, en) of the topics the seed uses. */
        val TOPIC_LABELS = mapOf(
            "pigs" to ("生猪" to "Pigs"), "poultry" to ("家禽" to "Poultry"), "cattle" to ("肉牛" to "Cattle"), "sheep" to ("肉羊" to "Sheep"),
            "nutrition" to ("营养" to "Nutrition"), "health" to ("疫病" to "Health"), "biosecurity" to ("生物安全" to "Biosecurity"),
            "markets" to ("行情" to "Markets"), "feedcost" to ("饲料成本" to "Feed cost"), "housing" to ("圈舍" to "Housing"),
            "ventilation" to ("通风" to "Ventilation"), "forage" to ("饲草" to "Forage"), "prevention" to ("防控" to "Prevention"),
            "vaccination" to ("免疫" to "Vaccination"),
        )
    }
}
