package com.dorvaren.android.data

/** A community circle: its category key, its name and its number of posts. */
data class CommunityCircle(val key: String, val name: String, val posts: Long)
