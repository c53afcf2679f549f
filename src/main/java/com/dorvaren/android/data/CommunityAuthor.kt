package com.dorvaren.android.data

/** The author of a community post, with whether the reader follows them and whether it is the reader. */
data class CommunityAuthor(val id: Long, val name: String, val avatar: String, val following: Boolean, val mine: Boolean)
