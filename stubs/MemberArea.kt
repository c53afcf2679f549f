/*
 * The stand-in for the portal: the member endpoint /native/member/. Every answer is
 * the member envelope (version, ok, csrf of the session) plus the fields of the op or action. This area serves the
 * summary (whose csrf every member write uses), follows (follow, unfollow) and saved content (op=saved, favorite,
 * unfavorite); other areas add their ops and actions by implementing [MemberSource].
 */
package com.dorvaren.stub

/** Ops and actions of /native/member/ that another area serves. */
interface MemberSource {
    /** Envelope fields for GET op=[op], or null when the op is not this source's. */
    fun memberRead(call: Call, op: String): Map<String, Any?>? = null
    /** Envelope fields (with a message) for POST action=[action] by a signed-in member with a valid csrf, or null. */
    fun memberWrite(call: Call, action: String): Map<String, Any?>? = null
}

class MemberArea(portal: Portal) : Area(portal) {
    /** (follower, followed) member ids. */
    val follows = mutableSetOf<Pair<Int, Long>>()
    /** Saved content URLs of each member. */
    val saved = mutableMapOf<Int, MutableSet<String>>()

    private val sources get() = portal.areas.filterIsInstance<MemberSource>()

    init {
        get("/native/member/") {
            val member = signedIn()
            val op = query["op"].orEmpty()
            val fields = when (op) {
                "summary" -> mapOf("name" to member.name, "following" to follows.count { it.first == member.id }, "followers" to follows.count { it.second == member.id.toLong() }) +
                    sources.mapNotNull { it.memberRead(this, op) }.fold(emptyMap<String, Any?>()) { all, more -> all + more }
                "saved" -> mapOf("saved" to (query["url"].orEmpty() in saved[member.id].orEmpty()))
                else -> sources.firstNotNullOfOrNull { it.memberRead(this, op) } ?: throw Halt(status(400, "unknown op"))
            }
            json(envelope() + fields)
        }
        post("/native/member/") {
            val member = signedIn()
            if (!csrfValid()) throw Halt(status(403, "csrf"))
            val fields = when (val action = form["action"].orEmpty()) {
                "follow", "unfollow" -> {
                    val peer = form["peer"]?.toLongOrNull()?.takeIf { it > 0 && it != member.id.toLong() } ?: throw Halt(status(400, "peer"))
                    if (action == "follow") follows += member.id to peer else follows -= member.id to peer
                    mapOf("message" to if (action == "follow") "已关注" else "已取消关注")
                }
                "favorite", "unfavorite" -> {
                    val url = form["url"].orEmpty().takeIf { it.startsWith("$ORIGIN/") } ?: throw Halt(status(400, "url"))
                    val urls = saved.getOrPut(member.id) { mutableSetOf() }
                    if (action == "favorite") urls += url else urls -= url
                    mapOf("saved" to (action == "favorite"), "message" to if (action == "favorite") "已收藏" else "已取消收藏")
                }
                else -> sources.firstNotNullOfOrNull { it.memberWrite(this, action) } ?: throw Halt(status(400, "unknown action"))
            }
            json(envelope() + fields)
        }
    }

    private fun Call.envelope() = mapOf("version" to 1, "ok" to true, "csrf" to session.csrf)
}
