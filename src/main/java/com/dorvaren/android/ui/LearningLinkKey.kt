/*
 * Wraps a LearningLink key function as an index lookup; the element at that index must be a
 * LearningLink, or the cast throws.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.LearningLink

class LearningLinkKey(
    private val key: (LearningLink) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index] as LearningLink)
    }
}
