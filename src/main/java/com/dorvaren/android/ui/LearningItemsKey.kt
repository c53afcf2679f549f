/*
 * Turns a per-item key function into an index-based key lookup over the given list, for use by
 * lazy lists.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.LearningItem

private class LearningItemsKey(
    private val key: (LearningItem) -> Any,
    private val items: List<LearningItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
