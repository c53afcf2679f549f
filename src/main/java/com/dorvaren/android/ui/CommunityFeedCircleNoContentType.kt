package com.dorvaren.android.ui

// Default content type for circle items: every item has none.
private object CommunityFeedCircleNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all circle items share one content type.
     */
    override fun invoke(item: Any?) = null
}
