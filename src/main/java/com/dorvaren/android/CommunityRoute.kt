/*
 * Holds a route key with post, root and content-language identifiers.
 */
package com.dorvaren.android

data class CommunityRoute(
    val key: String,
    val postId: Long,
    val rootId: Long,
    val contentLanguage: String,
)
