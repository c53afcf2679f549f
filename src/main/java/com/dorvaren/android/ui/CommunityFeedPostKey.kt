package com.dorvaren.android.ui

import com.dorvaren.android.data.CommunityPost

// Maps a lazy-list index to the key of the post at that index.
private class CommunityFeedPostKey(
    private val key: (CommunityPost) -> Any,
    private val items: List<CommunityPost>,
) : (Int) -> Any {
    /**
     * Index must be within items; the post at that index is passed to key.
     */
    override fun invoke(index: Int) = key(items[index])
}
