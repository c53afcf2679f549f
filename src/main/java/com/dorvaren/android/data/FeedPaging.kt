/*
 * Reloads a feed from its first page, fetching as many pages as were loaded before (at least one).
 * It stops early when the server reports no more.
 */
package com.dorvaren.android.data

internal suspend fun recheckFeed(
    previous: FeedState,
    read: suspend (String) -> FeedPage
): FeedState {
    var state = FeedState()
    val cursors = mutableSetOf<String>()
    repeat(previous.loadedPages.coerceAtLeast(1)) { round ->
        check(cursors.add(state.cursor)) { "Feed cursor repeated" }
        // Passes true only for the first page.
        state = state.accept(read(state.cursor), round == 0)
        if (!state.hasMore) return state
    }
    return state
}
