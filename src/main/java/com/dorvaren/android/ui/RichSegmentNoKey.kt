package com.dorvaren.android.ui

// Default content type: every item gets none.
object RichSegmentNoKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
