/*
 * Maps an index to its item's content type via the given function.
 */
package com.dorvaren.android.ui

class RichSegmentContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
