/*
 * Saves recommendation preferences, optionally clearing them, then resets the hub's feed and
 * read-tracking state.
 */
package com.dorvaren.android.data

suspend fun RecommendationClient.saveRecommendationsRequest(
    prefs: RecommendationPrefs,
    clear: Boolean,
    hub: HubClient,
): RecommendationPrefs {
    val saved = save(prefs, clear)
    // These clears run only after save returns, so a throwing save leaves the caches intact.
    hub.feedCache.clear()
    hub.recorded.clear()
    hub.recordKeys.clear()
    return saved
}
