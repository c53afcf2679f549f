/*
 * Rechecks a previously loaded feed by fetching pages from the hub, storing the result only while
 * generation and viewScope still match the passed values.
 */
package com.dorvaren.android

import com.dorvaren.android.data.FeedState
import com.dorvaren.android.data.HubHttpException
import com.dorvaren.android.data.recheckFeed
import java.util.concurrent.CancellationException

internal suspend fun AppModel.runResumeHome(previous: FeedState, version: Int, key: String, channel: String, lang: String) {
    try {
        // Every page request passes refresh as true, whatever the cursor.
        val fresh = recheckFeed(previous) { cursor -> hub.feed(channel, lang, cursor, true) }
        if (version == generation && key == viewScope) feeds[key] = fresh
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // On failure the previous state itself is marked failed. A 401 also resets the account and
        // empties all feeds.
        if (version == generation) feeds[key] = previous.failed(failure(error), true)
        if (error is HubHttpException && error.status == 401) {
            account = hub.account
            clearFeeds()
        }
    } finally {
        clearLoadingResume(version, key)
    }
}

private fun AppModel.clearLoadingResume(version: Int, key: String) {
    if (version != generation) return
    feeds[key]?.let { if (it.loading) feeds[key] = it.copy(loading = false) }
}
