/*
 * Bundles FeedLike entries with a csrf string and a nullable signedIn flag.
 */
package com.dorvaren.android.data

data class FeedLikeEnvelope(
    val items: List<FeedLike>,
    val csrf: String = "",
    val signedIn: Boolean? = null,
)
