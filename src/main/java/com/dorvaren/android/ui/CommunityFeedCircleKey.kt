package com.dorvaren.android.ui

// Maps a lazy-list index to the key of the item at that index.
private class CommunityFeedCircleKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be within items; the item itself is passed to key.
     */
    override fun invoke(index: Int) = key(items[index])
}
