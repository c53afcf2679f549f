package com.dorvaren.android.data

import java.net.URI

/**
 * The news articles each account has opened on this device, kept through read/write as one
 * comma-separated list of article ids per account.
 */
class NewsReadHistory(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
) {
    fun snapshot(owner: Int): Set<Long> =
        read("read-$owner").orEmpty().split(',').mapNotNull { it.toLongOrNull() }.toSet()

    /** Records the news article at url; true when it was not yet in the account's history. */
    fun opened(owner: Int, url: String): Boolean {
        val path = runCatching { URI(url).path }.getOrNull() ?: return false
        val id = Regex("^/[a-z]{2,3}(?:-[a-z]{2,8})?/articles/(\\d+)/$").find(path)?.groupValues?.get(1)?.toLongOrNull() ?: return false
        val ids = snapshot(owner)
        if (id in ids) return false
        write("read-$owner", (ids + id).joinToString(","))
        return true
    }
}

/**
 * Reads a page and leaves out the news this account has already read; while that leaves nothing
 * new and more pages remain, the next page is read.
 */
internal suspend fun fillUnreadNews(
    state: FeedState,
    refresh: Boolean,
    readNews: () -> Set<Long>,
    read: suspend (String) -> FeedPage,
): FeedState {
    var next = state
    var first = refresh
    do {
        val before = if (first) 0 else next.items.size
        val page = read(if (first) "" else next.cursor)
        val seen = readNews()
        val unread = page.items.filterNot { it.key.startsWith("news:") && it.key.substringAfter(':').toLongOrNull() in seen }
        next = next.accept(page.copy(items = unread), first)
        first = false
    } while (next.items.size == before && next.hasMore)
    return next
}
