/*
 * Reads like state and adds likes, calling guard before and after every exchange. read rejects
 * replies whose sign-in flag disagrees with the client's. like reads first to get the csrf token,
 * then posts only if the item is not yet liked.
 */
package com.dorvaren.android.data

internal class FeedLikesClient(
    private val exchange: suspend (String, Map<String, String>?) -> HttpReply,
    private val guard: suspend () -> Unit,
    private val signedIn: Boolean
) {
    suspend fun read(keys: List<String>): FeedLikeEnvelope {
        guard()
        val result = FeedLikes.parse(exchange(FeedLikes.path(keys), null), keys, true)
        guard()
        // A mismatch is reported as a 401.
        if (result.signedIn != signedIn) throw HubHttpException(401)
        return result
    }

    suspend fun like(key: String): FeedLike {
        val envelope = read(listOf(key))
        val view = envelope.items.single()
        require(view.available)
        // An item that is already liked returns without a post.
        if (view.liked) return view
        guard()
        val reply = exchange("/feed-actions/", mapOf("csrf" to envelope.csrf, "key" to key))
        guard()
        val result = FeedLikes.parse(reply, listOf(key), false).items.single()
        // The post must confirm the item is available and liked.
        if (!result.available || !result.liked) throw ManagementUnconfirmed()
        return result
    }
}
