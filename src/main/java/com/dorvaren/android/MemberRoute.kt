/*
 * Immutable member route: feature, plus optional peer, title and page.
 */
package com.dorvaren.android

data class MemberRoute(
    val feature: String,
    val peer: Long = 0,
    val title: String = "",
    val page: Int = 1
)
