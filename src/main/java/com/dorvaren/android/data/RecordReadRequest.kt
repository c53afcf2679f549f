/*
 * Records a feed item as read, skipping items this hub has already recorded.
 */
package com.dorvaren.android.data

import java.util.UUID

suspend fun RecommendationClient.recordReadRequest(
    item: FeedItem,
    hub: HubClient,
): Boolean {
    // A key that yields no identity means nothing is recorded, so the result is false.
    val (kind, id) = RecommendationContract.identity(item.key) ?: return false
    val signature = "$kind:$id"
    if (signature in hub.recorded) {
        return true
    }
    // The batch id stays with the signature, so a retry after a failed write reuses it.
    val batch = hub.recordKeys.getOrPut(signature) { UUID.randomUUID().toString().replace("-", "") }
    val written = record(item.key, batch)
    if (written) {
        hub.recorded.add(signature)
    }
    return written
}
