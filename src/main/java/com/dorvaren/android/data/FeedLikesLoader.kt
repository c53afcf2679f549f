/*
 * Reads likes for several keys at once and keeps only the items list from the response.
 */
package com.dorvaren.android.data

internal suspend fun FeedLikesClient.feedLikes(keys: List<String>): List<FeedLike> =
    read(keys).items
