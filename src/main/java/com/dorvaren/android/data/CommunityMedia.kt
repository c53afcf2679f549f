/*
 * Immutable media attachment; width and height default to zero when omitted.
 */
package com.dorvaren.android.data

data class CommunityMedia(
    val id: Long,
    val kind: String,
    val url: String,
    val width: Int = 0,
    val height: Int = 0
)
