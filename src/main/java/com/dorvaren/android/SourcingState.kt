/*
 * Immutable, copyable state of a cursor-paged feed list, with its loading, error and retry status.
 */
package com.dorvaren.android

import com.dorvaren.android.data.FeedItem

data class SourcingState(
    val items: List<FeedItem> = emptyList(),
    val cursor: String = "",
    val more: Boolean = true,
    val busy: Boolean = false,
    val error: String = "",
    val retryRefresh: Boolean = true,
)
