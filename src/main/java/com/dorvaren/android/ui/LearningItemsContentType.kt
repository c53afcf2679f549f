/*
 * Turns a per-item content-type function into the index-based form a lazy list expects, by looking
 * up each index in the given list.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.LearningItem

private class LearningItemsContentType(
    private val contentType: (LearningItem) -> Any?,
    private val items: List<LearningItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
