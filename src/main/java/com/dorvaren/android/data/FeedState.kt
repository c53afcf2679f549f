/*
 * Immutable paging state for one feed: accept builds a fresh state from a fetched page, while
 * failed keeps the current items and only records the error.
 */
package com.dorvaren.android.data

data class FeedState(
    val items: List<FeedItem> = emptyList(),
    val cursor: String = "",
    val hasMore: Boolean = true,
    val loading: Boolean = false,
    val error: String = "",
    val failedRefresh: Boolean = false,
    val loadedPages: Int = 0,
) {
    /**
     * Appending drops later duplicates by key, and the new state returns loading, error and
     * failedRefresh to their defaults; two loaded pages plus one more give loadedPages 3, and a
     * refresh gives 1.
     */
    fun accept(page: FeedPage, refresh: Boolean): FeedState {
        // 非刷新时，游标未推进却仍声称有更多的页面会被拒绝，要求用户刷新
        check(refresh || !page.hasMore || page.cursor != cursor) { "信息流游标未推进，请刷新" }
        return FeedState(
            items = (if (refresh) page.items else items + page.items).distinctBy { it.key },
            cursor = page.cursor,
            hasMore = page.hasMore,
            loadedPages = if (refresh) 1 else loadedPages + 1,
        )
    }

    fun failed(message: String, refresh: Boolean, expired: Boolean = false): FeedState =
        copy(loading = false, error = message, failedRefresh = refresh || expired)
}
