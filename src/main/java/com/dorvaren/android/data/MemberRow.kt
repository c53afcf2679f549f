/*
 * Holds one row of member data as an immutable value; every field but id has a default, so callers
 * set only what a row carries.
 */
package com.dorvaren.android.data

data class MemberRow(
    val id: Long,
    val name: String = "",
    val text: String = "",
    val username: String = "",
    val time: String = "",
    val status: String = "",
    val following: Boolean = false,
    val mine: Boolean = false,
    val url: String = "",
    val kind: String = "",
    val key: String = "",
    val version: Long = 0L,
    val peer: Long = 0L,
    val reply: String = "",
    val unread: Long = 0L,
    val destination: String = ""
)
