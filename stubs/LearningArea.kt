/*
 * The stand-in for the portal: the learning site and its social panel. Courses, articles,
 * videos and files are seeded from seed/learning.tsv (one row per language), comments from
 * seed/learning-comments.tsv. On the learning host: list pages (recommended, latest, by kind, by category,
 * search, with `page=N`) and native_reading.php details, each under `<html lang>` of its language; on the
 * portal: /native/learning/, the like, save and comment state of an item, comments paged with signed cursors
 * (`<hex offset>.<sha256 of item and offset>`, refused with 400 when altered), and its form actions. New
 * comments are stored pending review and listed once published. A video's page carries its upload on the video host.
 */
package com.dorvaren.stub


const val ACADEMY = "academy.example"
const val ACADEMY_ORIGIN = "https://$ACADEMY"

class LearningComment(val id: Long, val kind: String, val item: Long, val member: Int, val time: String, val body: String, val request: String = "", val published: Boolean = true)

class LearningArea(portal: Portal) : Area(portal) {
    val items = portal.seed("learning.tsv")
    val comments = portal.seed("learning-comments.tsv").map {
        LearningComment(it.getValue("id").toLong(), it.getValue("kind"), it.getValue("item").toLong(), it.getValue("member").toInt(), it.getValue("time"), it.getValue("body"))
    }.toMutableList()
    /** Member ids that like, and that saved, each item ("kind:id"). */
    val likes = items.associate { key(it) to it.getValue("likers").split(',').filter(String::isNotEmpty).map(String::toInt).toMutableSet() }
    val saves = items.associate { key(it) to mutableSetOf<Int>() }
    private val pageSize = 6
    private val commentPage = 10
    private val kinds = mapOf("articles" to "article", "videos" to "video", "courses" to "course", "files" to "file")

    init {
        get("/(zh|en)/", ACADEMY) { list(groups[1], if (query["sort"] == "new") items.sortedByDescending { it.getValue("date") } else items) }
        get("/(zh|en)/([a-z][a-z0-9-]*)/", ACADEMY) {
            val slug = groups[2]
            list(groups[1], when {
                slug == "search" -> items.filter { row ->
                    val q = query["q"].orEmpty().trim()
                    (query["type"].isNullOrEmpty() || row["kind"] == query["type"]) &&
                        listOf("title", "summary", "body").any { row.getValue(it).contains(q, ignoreCase = true) }
                }
                slug in kinds -> items.filter { it["kind"] == kinds[slug] }
                items.any { it["category"] == slug } -> items.filter { it["category"] == slug }
                else -> throw Halt(status(404))
            })
        }
        get("/native_reading.php", ACADEMY) { reading(find(query["type"], query["id"], query["lang"])) }
        get("/native/learning/") { json(state(find(query["type"], query["id"], query["lang"]))) }
        post("/native/learning/") { act(find(query["type"], query["id"], query["lang"])) }
    }

    /** The member's liked or saved items in [lang], as rows of the member centre's lists (asked with learning=1). */
    fun memberRows(member: Int, op: String, lang: String) = items.filter { it["lang"] == lang && member in (if (op == "like") likes else if (op == "favorite") saves else emptyMap()).get(key(it)).orEmpty() }
        .map { mapOf("id" to it.getValue("id").toLong(), "kind" to "learning_${it["kind"]}", "key" to "learning_${key(it)}", "name" to it["title"], "url" to url(it), "time" to it["date"]) }

    private fun key(row: Map<String, String>) = "${row["kind"]}:${row["id"]}"
    private fun url(row: Map<String, String>) = "$ACADEMY_ORIGIN/${row["lang"]}/${row["kind"]}/${row["id"]}/"
    private fun find(kind: String?, id: String?, lang: String?) = items.firstOrNull { it["kind"] == kind && it["id"] == id && it["lang"] == lang } ?: throw Halt(status(404))

    private fun Call.list(lang: String, all: List<Map<String, String>>): Reply {
        val rows = all.filter { it["lang"] == lang }
        val page = query["page"]?.toIntOrNull() ?: 1
        val shown = rows.drop((page - 1) * pageSize).take(pageSize)
        val nav = items.filter { it["lang"] == lang }.distinctBy { it["category"] }
            .joinToString("") { "<a class=\"home-nav-parent\" href=\"$ACADEMY_ORIGIN/$lang/${it["category"]}/\">${esc(it.getValue("categoryName"))}</a>" }
        val cards = shown.joinToString("") {
            "<div class=\"academy-card\"><h3><a href=\"${url(it)}\">${esc(it.getValue("title"))}</a></h3><p>${esc(it.getValue("summary"))}</p>" +
                "<div class=\"academy-card-meta\"><span>${esc(it.getValue("categoryName"))}</span></div><small>${it["date"]}</small></div>"
        }.ifEmpty { "<p class=\"empty\">${if (lang == "zh") "暂无内容" else "Nothing here yet"}</p>" }
        // The next page keeps the request's other parameters as they came.
        val others = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() && !it.startsWith("page=") }
        val next = if (page * pageSize < rows.size) "<div class=\"academy-pages\"><a href=\"$ACADEMY_ORIGIN$path?${(others + "page=${page + 1}").joinToString("&amp;")}\">${page + 1}</a></div>" else ""
        return html("<!doctype html><html lang=\"$lang\"><body><nav class=\"home-desktop-nav\">$nav</nav><main class=\"academy-stream\">$cards$next</main></body></html>")
    }

    private fun reading(row: Map<String, String>): Reply {
        val lang = row.getValue("lang")
        val body = row.getValue("body").split('|').joinToString("") { if (it.startsWith("## ")) "<h2>${esc(it.removePrefix("## "))}</h2>" else "<p>${esc(it)}</p>" }
        val lessons = row.getValue("lessons").split(',').filter(String::isNotEmpty).map { it.split(':') }
            .mapNotNull { (kind, id) -> items.firstOrNull { it["kind"] == kind && it["id"] == id && it["lang"] == lang } }
            .joinToString("", "<div class=\"academy-course-items\">", "</div>") { "<a href=\"${url(it)}\"><span>${esc(it.getValue("title"))}</span></a>" }
        // A video's page carries its upload on the video host, named by the digest of the item.
        val video = if (row["kind"] == "video") "<video src=\"https://videohost.example/xx/uploads/videos/${row.getValue("date").take(7).replace('-', '/')}/" +
            md5(key(row).toByteArray()) + ".mp4\"></video>" else ""
        val download = if (row["kind"] == "file") "<a href=\"$ACADEMY_ORIGIN/$lang/download/${row["id"]}/\">${if (lang == "zh") "下载" else "Download"}</a>" else ""
        return html(
            "<!doctype html><html lang=\"$lang\"><body><article class=\"academy-detail\"><header><h1>${esc(row.getValue("title"))}</h1><small>${row["date"]}</small></header>" +
                "<div class=\"academy-detail-meta\">${esc(row.getValue("categoryName"))}</div><div class=\"detail-body\">$body$video$lessons$download</div></article></body></html>",
        )
    }

    private fun cursor(row: Map<String, String>, offset: Int) = offset.toString(16) + "." + sha256("${key(row)}:$offset")

    private fun Call.state(row: Map<String, String>, submitted: Boolean = false, comment: LearningComment? = null): Map<String, Any> {
        val member = member
        val published = comments.filter { it.kind == row["kind"] && it.item == row.getValue("id").toLong() && it.published }.sortedByDescending { it.time }
        val given = query["cursor"].orEmpty()
        val offset = if (given.isEmpty()) 0 else given.substringBefore('.').toIntOrNull(16)
        if (offset == null || given.isNotEmpty() && given != cursor(row, offset) || offset > published.size) throw Halt(status(400, "cursor"))
        val end = minOf(published.size, offset + commentPage)
        val names = portal.members.associate { it.id to it.name }
        return mapOf(
            "ok" to true, "version" to 1, "type" to row.getValue("kind"), "id" to row.getValue("id").toLong(), "csrf" to session.csrf,
            "items" to published.subList(offset, end).map { mapOf("id" to it.id, "body" to it.body, "name" to names[it.member].orEmpty(), "time" to it.time) },
            "cursor" to if (end < published.size) cursor(row, end) else "", "hasMore" to (end < published.size),
            "signedIn" to (member != null), "liked" to (member?.id in likes.getValue(key(row))), "saved" to (member?.id in saves.getValue(key(row))),
            "likes" to likes.getValue(key(row)).size, "comments" to published.size, "submitted" to submitted,
            "publication" to if (comment != null) "pending" else "", "commentId" to (comment?.id ?: 0L),
        )
    }

    private fun Call.act(row: Map<String, String>): Reply {
        val member = signedIn()
        if (!csrfValid()) return json(mapOf("ok" to false), 403)
        var comment: LearningComment? = null
        when (form["action"]) {
            "like" -> likes.getValue(key(row)) += member.id
            "unlike" -> likes.getValue(key(row)) -= member.id
            "favorite" -> saves.getValue(key(row)) += member.id
            "unfavorite" -> saves.getValue(key(row)) -= member.id
            "comment" -> {
                val body = form["body"].orEmpty().trim()
                val request = form["request"].orEmpty()
                if (body.codePointCount(0, body.length) !in 2..4000 || !request.matches(Regex("[a-f0-9]{32}"))) return status(400, "comment")
                // A repeated request is the same comment, stored once.
                comment = comments.firstOrNull { it.member == member.id && it.request == request }
                    ?: LearningComment(comments.maxOf { it.id } + 1, row.getValue("kind"), row.getValue("id").toLong(), member.id, java.time.LocalDateTime.now().toString().take(16).replace('T', ' '), body, request, published = false).also { comments += it }
            }
            else -> return status(400, "action")
        }
        return json(state(row, submitted = true, comment = comment))
    }
}
