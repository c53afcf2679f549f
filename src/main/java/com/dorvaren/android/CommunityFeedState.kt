/*
 * Same shape as CommunityDetailState plus a loaded flag, defaulting to false; every field is
 * read-only.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CommunityPage

data class CommunityFeedState(
    val page: CommunityPage = CommunityPage(),
    val busy: Boolean = false,
    val error: String = "",
    val loaded: Boolean = false,
    val refreshOnRetry: Boolean = true,
)
