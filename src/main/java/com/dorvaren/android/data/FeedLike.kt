/*
 * Records the like state for one keyed item; count may be null.
 */
package com.dorvaren.android.data

data class FeedLike(
    val key: String,
    val available: Boolean,
    val liked: Boolean = false,
    val count: Long? = null,
)
