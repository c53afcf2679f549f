/*
 * Fetches a channel's feed into the feeds map, then clears its loading flag. Results apply only
 * while the passed version still equals generation, so a request from an older generation is
 * discarded. The recommend channel builds its state from repeated cursor fetches through
 * fillUnreadNews.
 */
package com.dorvaren.android

import com.dorvaren.android.data.FeedState
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.fillUnreadNews
import java.util.concurrent.CancellationException

internal suspend fun AppModel.runFetch(channel: String, state: FeedState, refresh: Boolean, lang: String, version: Int, key: String) {
    try {
        val next = if (channel == "recommend") {
            fillUnreadNews(state, refresh, { readNews }) { cursor -> hub.feed(channel, lang, cursor, refresh) }
        } else {
            // A refresh restarts from an empty cursor; otherwise paging continues from the state's
            // saved cursor.
            state.accept(hub.feed(channel, lang, if (refresh) "" else state.cursor, refresh), refresh)
        }
        if (version == generation && key == viewScope) feeds[key] = next
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Unlike success, a failure is stored even if viewScope has moved to another key. The last
        // argument is true only for a 400 HubHttpException.
        if (version == generation) feeds[key] = state.failed(failure(error), refresh, error is HubHttpException && error.status == 400)
        if (error is HubHttpException && error.status == 401) {
            account = hub.account
            authMessage = failure(error)
            clearFeeds()
        }
    } finally {
        // Runs on every outcome, including cancellation, so the loading flag is not left set.
        clearLoadingFetch(version, key)
    }
}

private fun AppModel.clearLoadingFetch(version: Int, key: String) {
    if (version != generation) return
    feeds[key]?.let { if (it.loading) feeds[key] = it.copy(loading = false) }
}
