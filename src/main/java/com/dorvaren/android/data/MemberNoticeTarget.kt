/*
 * Result of a notice lookup; the defaults leave content null and peer 0.
 */
package com.dorvaren.android.data

data class MemberNoticeTarget(
    val content: MemberContentRoute? = null,
    val peer: Long = 0,
)
