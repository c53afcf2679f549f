/*
 * Wraps a LearningLink content-type function as an index lookup; the element at that index must be
 * a LearningLink, or the cast throws.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.LearningLink

class LearningLinkContentType(
    private val contentType: (LearningLink) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index] as LearningLink)
    }
}
