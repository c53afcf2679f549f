package com.dorvaren.android.ui

// Content type used for every learning item: always null.
private object LearningItemsNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all learning rows under one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
