package com.dorvaren.android.ui

// Default content type for post items: every item has none.
private object CommunityFeedPostNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all post items share one content type.
     */
    override fun invoke(item: Any?) = null
}
