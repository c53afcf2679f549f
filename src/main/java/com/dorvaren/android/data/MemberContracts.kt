/*
 * Checks JSON replies from the member service field by field and turns them into a MemberEnvelope,
 * which pairs a MemberPage with its csrf token. It also builds form-field maps for file uploads
 * and verification submissions. envelope parses every numeric field through number and hands URL
 * checks to LearningContracts, Contracts and PrivateMedia, while parse keeps only the page.
 * uploadFields and verificationFields take freshly fetched state and refuse to build fields when
 * that state no longer allows the change. Every failed check throws, so callers get either a fully
 * checked value or an exception.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

internal object MemberContracts {
    val operations = setOf(
        "summary", "files", "friend", "requests", "search", "blocked", "following",
        "followers", "receivedLikes", "message", "notifications", "chat", "person",
        "timeline", "messageCounts", "works", "favorite", "like", "history", "commented",
        "visitor", "draft", "drafts", "suggestion", "verify"
    )

    /**
     * Accepts a JSON int, a JSON long or a canonical decimal string and returns a non-negative
     * Long, and an absent key gives default. For example, "42" gives 42, while "042", "-1", -1, a
     * double or JSON null all throw.
     */
    private fun number(value: JSONObject, key: String, default: Long = 0) = when (val item = value.opt(key)) {
        null -> default
        is Int -> item.toLong()
        is Long -> item
        is String -> {
            require(item.matches(Regex("0|[1-9][0-9]*")))
            item.toLong()
        }
        else -> error("会员编号格式无效")
    }.also { require(it >= 0) }

        internal fun envelope(body: String): MemberEnvelope {
        val payload = JSONObject(body)
        fun optionalBooleans(vararg names: String) = names.forEach { name ->
            if (payload.has(name)) require(payload.get(name) is Boolean)
        }
        // payload[...] throws when a key is missing, so an envelope must carry both version 1 and
        // ok true.
        require(payload["version"] == 1 && payload["ok"] == true) { "会员接口返回格式不兼容" }
        val csrf = payload.getString("csrf")
        require(csrf.matches(Regex("[a-f0-9]{48}"))) { "会员接口返回格式不兼容" }
        // These flags are read later with optBoolean, which would also accept strings such as
        // "true", so checking the type here keeps them real booleans.
        optionalBooleans("hasMore", "canUpload", "visitsEnabled", "historyEnabled")
        val itemArray = payload.optJSONArray("items")
        // A page holds at most 20 rows, and a missing items array counts as an empty page.
        require((itemArray?.length() ?: 0) <= 20)
        val items = (0 until (itemArray?.length() ?: 0)).map {
            val item = itemArray!!.getJSONObject(it)
            val id = number(item, "id")
            require(id > 0)
            val kind = item.optString("kind")
            val key = item.optString("key")
            val url = item.optString("url")
            if (url.isNotEmpty()) {
                // Learning rows must round-trip: the kind and id decoded from the URL must match
                // the row, and the key must read kind:id, e.g. kind learning_x with id 7 needs key
                // learning_x:7.
                if (kind.startsWith("learning_")) {
                    val value = LearningContracts.identity(url)
                    require(kind == "learning_${value.kind}" && id == value.id && key == "$kind:$id")
                } else {
                    // Other URLs must carry no query and must already be in the form that
                    // Contracts.contentUrl returns.
                    require("?" !in url && Contracts.contentUrl(url) == url)
                }
            }
            // A keyed row of kind article, post, product, member_product or company must also have
            // a URL.
            require(key.isEmpty() || kind !in setOf("article", "post", "product", "member_product", "company") || url.isNotEmpty())
            MemberRow(
                id, item.optString("name"), item.optString("text"),
                item.optString("username"), item.optString("time"),
                item.optString("status"), item.optBoolean("following"), item.optBoolean("mine"),
                url, kind, key, number(item, "version"), number(item, "peer"),
                item.optString("reply"), number(item, "unread"),
                item.optString("destination").also { require(it.length <= 1024) }
            )
        }
        // No two rows may share the same kind, URL and id together.
        require(items.map { listOf(it.kind, it.url, it.id.toString()) }.distinct().size == items.size)
        val cursor = payload.optString("cursor")
        val hasMore = payload.optBoolean("hasMore")
        // A cursor is only required when more pages follow
        require(
            cursor.length <= 4096 && (
                !hasMore || cursor.matches(Regex("[a-f0-9]+\\.[a-f0-9]{64}"))
                )
        )
        val specArray = payload.optJSONArray("specs")
        // A page holds up to 500 specs, each with an id above zero and a required name, and
        // uploadFields later checks spec images against these ids.
        require((specArray?.length() ?: 0) <= 500)
        val specs = (0 until (specArray?.length() ?: 0)).map {
            val item = specArray!!.getJSONObject(it)
            val id = number(item, "id")
            require(id > 0)
            id to item.getString("name")
        }
        val draft = payload.optJSONObject("draft")?.let {
            val id = number(it, "id")
            val version = number(it, "version")
            val kind = it.getString("kind")
            val title = it.getString("title")
            val body = it.getString("body")
            val category = it.getString("category")
            // The whole draft is refused unless its id and version are positive, its kind is news
            // or discussion, and its title, body and category fit their limits.
            require(
                id > 0 && version > 0 && kind in setOf("news", "discussion") &&
                        title.length <= 300 && body.length <= 30000 &&
                        category.matches(Regex("[a-z0-9_-]{1,80}"))
            )
            MemberDraft(id, version, kind, title, body, category)
        }
        val verification = payload.optJSONObject("verification")?.let {
            // Status may be empty or one of three states, and the country falls back to CN when
            // the key is absent.
            it.optString("status").also { status ->
                require(status in setOf("", "pending", "approved", "rejected"))
            }
            MemberVerification(
                it.optString("title"), it.optString("issuer"),
                it.optString("country", "CN"), it.optString("url"),
                it.optString("status"), it.optString("time")
            )
        }
        val home = payload.optJSONObject("home")?.let {
            val id = number(it, "id")
            require(id > 0 && it.get("mine") is Boolean)
            MemberHome(
                id, it.getString("name"), it.getString("bio"),
                it.optString("avatar").let { url ->
                    if (url.isEmpty()) "" else PrivateMedia.image(url)
                },
                it.optString("cover").let { url ->
                    if (url.isEmpty()) "" else PrivateMedia.image(url)
                },
                number(it, "following"), number(it, "followers"), number(it, "likes"),
                it.getBoolean("mine")
            )
        }
        val unread = payload.optJSONObject("unread")
        // The following, followers and receivedLikes counts stay null when their key is absent, so
        // a missing count differs from zero, while the unread counts default to 0.
        return MemberEnvelope(
            MemberPage(
                items, cursor, hasMore, payload.optString("name"),
                if (payload.has("following")) number(payload, "following") else null,
                if (payload.has("followers")) number(payload, "followers") else null,
                if (payload.has("receivedLikes")) number(payload, "receivedLikes") else null,
                number(payload, "fileDraft"), number(payload, "fileVersion"),
                payload.optBoolean("canUpload"), specs, payload.optString("message"),
                payload.optBoolean("visitsEnabled"), payload.optBoolean("historyEnabled"),
                draft, verification, home,
                unread?.let { number(it, "messages") } ?: 0,
                unread?.let { number(it, "notifications") } ?: 0
            ),
            payload.getString("csrf")
        )
    }

    /**
     * Drops the csrf token and returns only the checked page.
     */
    fun parse(body: String) = envelope(body).page

    fun uploadFields(
        kind: String, peer: Long, version: Long, role: String,
        spec: Long, fresh: MemberPage
    ): Map<String, String> {
        // fresh must be a newly fetched page, so no fields are built if the draft or its version
        // has moved on or uploads are off.
        require(fresh.canUpload && fresh.fileDraft == peer && fresh.fileVersion == version) {
            "草稿已变化或没有上传权限，请刷新"
        }
        // Only product adds spec_image, so catalogProduct with role spec_image fails the next
        // check.
        val roles = when (kind) {
            "product", "catalogProduct" -> setOf("material", "product_image")
            "company" -> setOf("qualification", "logo", "cover")
            "profile" -> setOf("avatar", "cover")
            else -> error("文件类型无效")
        } + if (kind == "product") setOf("spec_image") else emptySet()
        require(role in roles)
        // spec is sent for every role but checked only for spec images, where it must name one of
        // the page's specs.
        if (role == "spec_image") {
            require(fresh.specs.any { it.first == spec })
        }
        // linkedMapOf keeps the fields in this insertion order.
        return linkedMapOf(
            "kind" to kind,
            "peer" to peer.toString(),
            "version" to version.toString(),
            "role" to role,
            "spec" to spec.toString()
        )
    }

    fun verificationFields(
        edited: MemberVerification,
        fresh: MemberVerification
    ): Map<String, String> {
        // A record that the server has already approved cannot be replaced.
        require(fresh.status != "approved") { "已通过的资质不能覆盖" }
        val title = edited.title.trim()
        val issuer = edited.issuer.trim()
        // Lengths are checked after trimming, and country must be two uppercase letters such as
        // CN.
        require(
            title.length in 3..150 && issuer.length in 3..190 &&
                    Regex("[A-Z]{2}").matches(edited.country) && edited.url.length <= 700
        )
        // toHttpUrl throws on a malformed URL, so bad input also fails here.
        val url = edited.url.toHttpUrl()
        // Only https with a dotted host name passes: all-digit hosts such as IPv4 addresses, hosts
        // with colons such as IPv6 addresses, and embedded credentials are refused.
        require(
            url.scheme == "https" && url.host.contains('.') &&
                    !url.host.matches(Regex("[0-9.]+")) && !url.host.contains(':') &&
                    url.username.isEmpty() && url.password.isEmpty()
        )
        // Title and issuer go out trimmed, while country and url go out exactly as entered.
        return mapOf(
            "title" to title,
            "issuer" to issuer,
            "country" to edited.country,
            "url" to edited.url
        )
    }
}
