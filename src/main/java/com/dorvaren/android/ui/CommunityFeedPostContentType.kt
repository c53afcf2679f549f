package com.dorvaren.android.ui

import com.dorvaren.android.data.CommunityPost

// Maps a lazy-list index to the content type of the post at that index.
private class CommunityFeedPostContentType(
    private val contentType: (CommunityPost) -> Any?,
    private val items: List<CommunityPost>,
) : (Int) -> Any? {
    /**
     * Looks up the post by index and returns whatever contentType gives for it, including null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
