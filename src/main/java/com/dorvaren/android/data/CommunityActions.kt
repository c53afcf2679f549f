package com.dorvaren.android.data

import org.json.JSONObject

/**
 * The community write path: each action is posted with a fresh csrf to the post's own
 * /native/community/ URL, which answers with the community envelope of that post.
 */
object CommunityActions {
    /** Checks and trims the fields of one action: like {}, comment {body, parent}, report {reason}, commentLike {comment}. */
    fun fields(action: String, fields: Map<String, String>): Map<String, String> = when (action) {
        "like" -> emptyMap<String, String>().also { require(fields.isEmpty()) }
        "comment" -> {
            // The key set must match exactly; a missing or extra field fails.
            require(fields.keys == setOf("body", "parent"))
            val body = fields.getValue("body").trim()
            // A non-numeric parent throws NumberFormatException before the range check.
            val parent = fields.getValue("parent").toLong()
            // The body is measured after trimming, in UTF-16 characters.
            require(body.length in 1..5000 && parent >= 0)
            mapOf("body" to body, "parent" to parent.toString())
        }
        "report" -> {
            require(fields.keys == setOf("reason"))
            val reason = fields.getValue("reason").trim()
            require(reason.length in 10..1000)
            mapOf("reason" to reason)
        }
        "commentLike" -> {
            require(fields.keys == setOf("comment"))
            val comment = fields.getValue("comment").toLong()
            require(comment > 0)
            mapOf("comment" to comment.toString())
        }
        else -> throw IllegalArgumentException("Unsupported community action")
    }

    /**
     * Reads the post for its csrf, posts the action, and returns the publication state the reply
     * confirms; a reply that does not confirm the submission raises [CommunityUnconfirmed].
     */
    suspend fun send(
        query: CommunityQuery,
        action: String,
        fields: Map<String, String>,
        owned: () -> Boolean,
        exchange: suspend (String, Map<String, String>?) -> HttpReply,
    ): CommunityReceipt {
        val checked = fields(action, fields)
        val url = query.url()
        val path = "${url.encodedPath}?${url.encodedQuery}"
        // The page is fetched and parsed first so that a malformed or failed reply stops the
        // action before its csrf is read.
        val page = exchange(path, null)
        CommunityContracts.parse(page.body, page.status, query)
        val csrf = JSONObject(page.body).getString("csrf")
        // A change of owner between the two requests stops the action before anything is posted.
        check(owned())
        // csrf and action are added after the checked fields; neither key is allowed in them, so
        // nothing is overwritten.
        val reply = exchange(path, checked + mapOf("csrf" to csrf, "action" to action))
        // A reply that arrives after the owner has changed is not parsed into a receipt.
        check(owned())
        val result = CommunityContracts.parse(reply.body, reply.status, query)
        if (!result.submitted) throw CommunityUnconfirmed()
        return CommunityReceipt(result.publication)
    }
}
