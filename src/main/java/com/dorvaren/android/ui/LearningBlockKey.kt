/*
 * Wraps a LearningBlock key function as an index lookup; the element at that index must be a
 * LearningBlock, or the cast throws.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.LearningBlock

class LearningBlockKey(
    private val key: (LearningBlock) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index] as LearningBlock)
    }
}
