package com.dorvaren.android.ui

// Maps a lazy-list index to the content type of the item at that index.
private class CommunityFeedCircleContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Looks up the item by index, then asks contentType for that item.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
