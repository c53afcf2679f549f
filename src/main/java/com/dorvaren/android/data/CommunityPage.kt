/*
 * Immutable result bundle for community requests; every field has a default, so an instance sets
 * only the fields that apply, leaving lists empty and post and root null.
 */
package com.dorvaren.android.data

data class CommunityPage(
    val items: List<CommunityPost> = emptyList(),
    val circles: List<CommunityCircle> = emptyList(),
    val post: CommunityPost? = null,
    val root: CommunityComment? = null,
    val comments: List<CommunityComment> = emptyList(),
    val total: Long = 0,
    val cursor: String = "",
    val hasMore: Boolean = false,
    val requiresLogin: Boolean = false,
    val submitted: Boolean = false,
    val publication: String = ""
)
