/*
 * Holds a discussion draft's id, version and text, defaulting to "general" and "discussion".
 */
package com.dorvaren.android.data

data class DiscussionDraft(
    val id: Long,
    val version: Long,
    val title: String = "",
    val body: String = "",
    val category: String = "general",
    val format: String = "discussion",
)
