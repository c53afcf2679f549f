/*
 * Holds one immutable snapshot of a member page: MemberRow items with a cursor, flags, counters
 * and optional nested draft, verification and home objects.
 */
package com.dorvaren.android.data

/**
 * Every property has a default, so MemberPage() builds an empty page; following, followers and
 * likes use null rather than zero to mark an absent count.
 */
data class MemberPage(
    val items: List<MemberRow> = emptyList(),
    val cursor: String = "",
    val hasMore: Boolean = false,
    val name: String = "",
    val following: Long? = null,
    val followers: Long? = null,
    val likes: Long? = null,
    val fileDraft: Long = 0,
    val fileVersion: Long = 0,
    val canUpload: Boolean = false,
    val specs: List<Pair<Long, String>> = emptyList(),
    val message: String = "",
    val visitsEnabled: Boolean = false,
    val historyEnabled: Boolean = false,
    val draft: MemberDraft? = null,
    val verification: MemberVerification? = null,
    val home: MemberHome? = null,
    val unreadMessages: Long = 0,
    val unreadNotifications: Long = 0,
)
