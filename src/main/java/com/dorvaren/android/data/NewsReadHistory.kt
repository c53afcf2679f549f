package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The news articles each account has opened on this device, as their ids, kept as one
 * comma-separated value per owner through read and write.
 */
class NewsReadHistory(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
) {
    /**
     * A missing or empty value gives an empty set; entries that are not numbers are skipped.
     */
    fun snapshot(owner: Int): Set<Long> =
        read("news-read:$owner").orEmpty().split(',').mapNotNull { it.toLongOrNull() }.toSet()

    /**
     * Records an opened news article (a path /zh|en/articles/<id>/); true when the history changed.
     */
    fun opened(owner: Int, url: String): Boolean {
        val path = url.toHttpUrlOrNull()?.encodedPath ?: return false
        // The id has 1 to 15 digits with no leading zero, so toLong cannot overflow. The trailing
        // slash is required.
        val id = Regex("""^/(?:zh|en)/articles/([1-9][0-9]{0,14})/$""").matchEntire(path)?.groupValues?.get(1)?.toLong() ?: return false
        val ids = snapshot(owner)
        if (id in ids) return false
        write("news-read:$owner", (ids + id).joinToString(","))
        return true
    }
}

/**
 * Loads recommend pages, leaving out news the account has read, until a page has unread items or
 * the feed ends; at most five pages per call.
 */
internal suspend fun fillUnreadNews(
    state: FeedState,
    refresh: Boolean,
    read: () -> Set<Long>,
    fetch: suspend (String) -> FeedPage,
): FeedState {
    var next = state
    var first = refresh
    repeat(5) {
        // A refresh starts from the first page with an empty cursor; later pages follow the
        // cursor.
        val page = fetch(if (first) "" else next.cursor)
        // The history is read again for each page, so articles opened in the meantime are left out
        // too.
        val seen = read()
        // Only "news:" keys with a numeric id can be filtered; every other item is kept.
        val unread = page.items.filterNot { it.key.startsWith("news:") && it.key.substringAfter(':').toLongOrNull() in seen }
        next = next.accept(page.copy(items = unread), first)
        first = false
        // A page with no unread items moves on to the next page, up to five in total.
        if (unread.isNotEmpty() || !next.hasMore) return next
    }
    return next
}
