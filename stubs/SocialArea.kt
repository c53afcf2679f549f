/*
 * The stand-in for the portal: the member's social lists and actions of /native/member/, served through
 * MemberArea's [MemberSource] hook. Members find each other, ask, accept, decline and remove
 * friends, block and unblock (a block ends their friendship, requests and follows; follows live in [MemberArea]);
 * private messages with their read marks; notices (a friend request, an acceptance, a message, and each comment on
 * the member's forum posts); the news drafts of [WorkspaceArea] and the unsent discussion drafts of [CommunityArea],
 * deleted by version; a member's page and timeline (their forum posts); visits, recorded while both members allow
 * them; feedback.
 */
package com.dorvaren.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class Message(val id: Long, val from: Int, val to: Int, val body: String, val time: String) {
    var read = false
}

class Notice(val id: Long, val owner: Int, val title: String, val text: String, val destination: String, val time: String)

class Visit(val id: Long, val visitor: Int, val visited: Int, var time: String)

class Feedback(val id: Long, val member: Int, val body: String, val time: String)

class SocialArea(portal: Portal) : Area(portal), MemberSource {
    /** Pending friend requests (from, to). */
    val requests = mutableSetOf<Pair<Int, Int>>()
    /** Friendships (lower id, higher id). */
    val friends = mutableSetOf<Pair<Int, Int>>()
    /** (blocker, blocked). */
    val blocks = mutableSetOf<Pair<Int, Int>>()
    val messages = mutableListOf<Message>()
    val notices = mutableListOf<Notice>()
    /** (member, notice id) of each notice read, stored or made from a comment. */
    val readNotices = mutableSetOf<Pair<Int, Long>>()
    val visits = mutableListOf<Visit>()
    /** Members who turned visit records off. */
    val visitsOff = mutableSetOf<Int>()
    val feedback = mutableListOf<Feedback>()
    private var serial = 700_000L
    private val secret = token(16)
    private val follows get() = portal.area<MemberArea>().follows

    override fun memberRead(call: Call, op: String): Map<String, Any?>? = with(call) {
        val me = signedIn().id
        val q = query["q"].orEmpty().trim().lowercase()
        val peer = query["peer"]?.toIntOrNull() ?: 0
        fun people(list: List<Member>) = page(me, op, list.filter { q in it.name.lowercase() || q in it.login.lowercase() }.map { row(me, it) })
        when (op) {
            "friend" -> people(portal.members.filter { pair(me, it.id) in friends })
            "requests" -> people(portal.members.filter { it.id to me in requests })
            "search" -> people(portal.members.filter { it.id != me && !blocked(me, it.id) })
            "blocked" -> people(portal.members.filter { me to it.id in blocks })
            "following" -> people(portal.members.filter { me to it.id.toLong() in follows })
            "followers" -> people(portal.members.filter { it.id to me.toLong() in follows })
            "message" -> page(me, op, messages.filter { it.from == me || it.to == me }.groupBy { if (it.from == me) it.to else it.from }.entries
                .sortedByDescending { it.value.last().id }
                .filter { (other, _) -> member(other).let { q in it.name.lowercase() || q in it.login.lowercase() } }
                .map { (other, list) ->
                    row(me, member(other)) + mapOf("text" to list.last().body, "time" to list.last().time, "peer" to other, "unread" to list.count { it.to == me && !it.read })
                })
            "chat" -> {
                if (peer == me || portal.members.none { it.id == peer }) throw Halt(status(404))
                page(me, op, messages.filter { it.from == me && it.to == peer || it.from == peer && it.to == me }.reversed().map {
                    mapOf("id" to it.id, "name" to member(it.from).name, "text" to it.body, "time" to it.time, "mine" to (it.from == me))
                })
            }
            "messageCounts" -> mapOf("unread" to mapOf("messages" to messages.count { it.to == me && !it.read }, "notifications" to notices(me).count { me to it.id !in readNotices }))
            "notifications" -> page(me, op, notices(me).map {
                mapOf("id" to it.id, "kind" to "notice", "name" to it.title, "text" to it.text, "time" to it.time, "destination" to it.destination,
                    "status" to if (me to it.id in readNotices) "read" else "unread")
            })
            "drafts" -> page(me, op, portal.area<WorkspaceArea>().drafts.filter { it.owner == me }.map { mapOf("id" to it.id, "kind" to "news", "name" to it.title, "text" to it.body.take(80), "version" to it.version) } +
                portal.area<CommunityArea>().drafts.values.filter { it.owner == me && it.postId == 0L && it.format == "discussion" }
                    .map { mapOf("id" to it.id, "kind" to "discussion", "name" to it.title, "text" to it.body.take(80), "version" to it.version) })
            "person" -> mapOf("home" to home(me, peer))
            "timeline" -> page(me, op, portal.area<CommunityArea>().posts.filter { it.author == peer }.sortedByDescending { it.id }.map {
                mapOf("id" to it.id, "kind" to "post", "key" to "post:${it.id}", "name" to it.title, "text" to it.body.take(200), "url" to it.url, "time" to it.date)
            })
            "visitor" -> page(me, op, visits.filter { it.visited == me }.sortedByDescending { it.time }.map {
                mapOf("id" to it.id, "name" to member(it.visitor).name, "username" to member(it.visitor).login, "time" to it.time, "peer" to it.visitor)
            }) + mapOf("visitsEnabled" to (me !in visitsOff))
            "suggestion" -> page(me, op, feedback.filter { it.member == me }.reversed().map { mapOf("id" to it.id, "text" to it.body, "time" to it.time, "status" to "已收到") })
            else -> null
        }
    }

    override fun memberWrite(call: Call, action: String): Map<String, Any?>? = with(call) {
        val me = signedIn()
        fun other() = form["peer"]?.toIntOrNull()?.takeIf { it != me.id && portal.members.any { m -> m.id == it } } ?: throw Halt(status(404))
        val message = when (action) {
            "request" -> {
                val peer = other()
                if (blocked(me.id, peer)) throw Halt(status(403, "blocked"))
                if (pair(me.id, peer) in friends) throw Halt(status(409, "friends"))
                requests += me.id to peer
                notify(peer, "${me.name} 请求加你为好友", "", "")
                "好友申请已发送"
            }
            "accept" -> {
                val peer = other()
                if (!requests.remove(peer to me.id)) throw Halt(status(404))
                requests -= me.id to peer
                friends += pair(me.id, peer)
                notify(peer, "${me.name} 接受了你的好友申请", "", "/messages/?with=${me.id}")
                "已添加好友"
            }
            "decline" -> if (requests.remove(other() to me.id)) "已拒绝好友申请" else throw Halt(status(404))
            "remove" -> if (friends.remove(pair(me.id, other()))) "已删除好友" else throw Halt(status(404))
            "block" -> {
                val peer = other()
                blocks += me.id to peer
                friends -= pair(me.id, peer)
                requests -= setOf(me.id to peer, peer to me.id)
                follows -= setOf(me.id to peer.toLong(), peer to me.id.toLong())
                "已加入黑名单；双方消息入口已移除"
            }
            "unblock" -> if (blocks.remove(me.id to other())) "已取消拉黑" else throw Halt(status(404))
            "send" -> {
                val peer = other()
                if (blocked(me.id, peer)) throw Halt(status(403, "blocked"))
                val body = form["body"].orEmpty()
                if (body.trim().length !in 1..4000) throw Halt(status(422))
                messages += Message(++serial, me.id, peer, body, now())
                notify(peer, "${me.name} 给你发来私信", body.take(100), "/messages/?with=${me.id}")
                "私信已发送"
            }
            "read" -> {
                val peer = other()
                val last = form["last"]?.toLongOrNull()?.takeIf { it > 0 } ?: throw Halt(status(400))
                messages.filter { it.from == peer && it.to == me.id && it.id <= last }.forEach { it.read = true }
                "已标记为已读"
            }
            "notification_read" -> {
                val id = form["peer"]?.toLongOrNull()
                if (notices(me.id).none { it.id == id }) throw Halt(status(404))
                readNotices += me.id to id!!
                "通知已读"
            }
            "draft_delete" -> {
                val id = form["peer"]?.toLongOrNull()
                val version = form["version"]?.toLongOrNull()
                val news = portal.area<WorkspaceArea>().drafts
                val talks = portal.area<CommunityArea>().drafts
                val draft = news.firstOrNull { it.id == id && it.owner == me.id }
                val talk = talks[id]?.takeIf { it.owner == me.id && it.postId == 0L }
                if ((draft?.version ?: talk?.version ?: throw Halt(status(404))) != version) throw Halt(status(409, "version"))
                if (draft != null) news -= draft else talks.remove(id)
                "草稿已删除"
            }
            "visit_settings", "visits_clear" -> {
                val enabled = form["enabled"]?.takeIf { it == "1" || it == "0" } ?: throw Halt(status(400))
                if (enabled == "1") visitsOff -= me.id else visitsOff += me.id
                // Turning records off clears them too.
                if (action == "visits_clear" || enabled == "0") visits.removeAll { it.visitor == me.id || it.visited == me.id }
                if (action == "visits_clear") "访客记录已清除" else if (enabled == "1") "访客记录已开启" else "访客记录已关闭并清除"
            }
            "feedback" -> {
                val body = form["body"].orEmpty().trim()
                if (body.length !in 5..2000) throw Halt(status(422))
                feedback += Feedback(++serial, me.id, body, now())
                "感谢你的建议"
            }
            else -> return null
        }
        mapOf("message" to message)
    }

    private fun member(id: Int) = portal.members.first { it.id == id }

    private fun pair(a: Int, b: Int) = minOf(a, b) to maxOf(a, b)

    private fun blocked(a: Int, b: Int) = a to b in blocks || b to a in blocks

    private fun row(me: Int, m: Member) = mapOf(
        "id" to m.id, "name" to m.name, "username" to m.login, "following" to (me to m.id.toLong() in follows),
        "status" to if (pair(me, m.id) in friends) "accepted" else if (me to m.id in requests) "pending" else "",
    )

    private fun notify(owner: Int, title: String, text: String, destination: String) {
        notices += Notice(++serial, owner, title, text, destination, now())
    }

    /** The member's notices, newest first: the stored ones and one for each comment others left on their forum posts. */
    private fun notices(me: Int): List<Notice> {
        val community = portal.area<CommunityArea>()
        val comments = community.comments.filter { c -> c.author != me && community.posts.any { it.id == c.post && it.author == me } }
            .map { Notice(it.id, me, "${member(it.author).name} 评论了你的帖子", it.body, "/community/?id=${it.post}", it.date) }
        return (notices.filter { it.owner == me } + comments).sortedByDescending { it.time }
    }

    /** The page of member [id], which records [me]'s visit while both allow visit records. */
    private fun home(me: Int, id: Int): Map<String, Any?> {
        val target = portal.members.firstOrNull { it.id == id } ?: throw Halt(status(404))
        if (id != me && me !in visitsOff && id !in visitsOff && !blocked(me, id)) {
            visits.firstOrNull { it.visitor == me && it.visited == id }?.also { it.time = now() } ?: visits.add(Visit(++serial, me, id, now()))
        }
        val workspace = portal.area<WorkspaceArea>()
        fun image(role: String) = workspace.files.lastOrNull { it.owner == id && it.kind == "profile" && it.role == role }?.let(workspace::signedUrl).orEmpty()
        return mapOf("id" to id, "mine" to (id == me), "name" to target.name, "bio" to workspace.profiles[id]?.get("bio").orEmpty(),
            "avatar" to image("avatar"), "cover" to image("cover"), "following" to follows.count { it.first == id },
            "followers" to follows.count { it.second == id.toLong() }, "likes" to portal.area<CommunityArea>().posts.filter { it.author == id }.sumOf { it.likers.size })
    }

    /** Twenty rows from the request's cursor, and the cursor of the next twenty. */
    private fun Call.page(me: Int, op: String, rows: List<Map<String, Any?>>): Map<String, Any?> {
        fun cursor(offset: Int) = "${offset.toString(16)}.${sha256("$secret:$me:$op:${query["peer"]}:${query["q"]}:$offset")}"
        val offset = query["cursor"].orEmpty().let { if (it.isEmpty()) 0 else it.substringBefore('.').toIntOrNull(16)?.takeIf { o -> it == cursor(o) } ?: throw Halt(status(400, "cursor")) }
        val more = offset + 20 < rows.size
        return mapOf("items" to rows.drop(offset).take(20), "hasMore" to more, "cursor" to if (more) cursor(offset + 20) else "")
    }

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}
