/*
 * Turns a per-item content-type function into an index-based one over items.
 */
package com.dorvaren.android.ui

class FeedItemsContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
