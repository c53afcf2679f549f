package com.dorvaren.android.ui

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: always null.
object NoItemKey : Lambda<Nothing?>(
    1
),
    (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null for every one.
     */
    override fun invoke(item: Any?): Nothing? = null
}
