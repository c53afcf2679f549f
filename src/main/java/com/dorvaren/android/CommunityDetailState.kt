/*
 * Immutable state pairing a CommunityPage with busy, error and refreshOnRetry values; changes need
 * copy.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CommunityPage

data class CommunityDetailState(
    val page: CommunityPage = CommunityPage(),
    val busy: Boolean = false,
    val error: String = "",
    val refreshOnRetry: Boolean = true,
)
