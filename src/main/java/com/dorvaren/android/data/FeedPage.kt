/*
 * One page of feed items, the next cursor and whether more follow.
 */
package com.dorvaren.android.data

data class FeedPage(val items: List<FeedItem>, val cursor: String, val hasMore: Boolean)
