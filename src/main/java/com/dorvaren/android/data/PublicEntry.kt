/*
 * Pairs a feed item with its content route and a serial.
 */
package com.dorvaren.android.data

data class PublicEntry(val serial: Long, val route: MemberContentRoute, val source: FeedItem)
