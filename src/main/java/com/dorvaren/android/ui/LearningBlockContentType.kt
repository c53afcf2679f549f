/*
 * Wraps a LearningBlock content-type function as an index lookup; the element at that index must
 * be a LearningBlock, or the cast throws.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.LearningBlock

class LearningBlockContentType(
    private val contentType: (LearningBlock) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index] as LearningBlock)
    }
}
