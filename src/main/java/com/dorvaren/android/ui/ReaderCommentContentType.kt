/*
 * Adapts a content-type function that takes an item into a lookup by index over a fixed list.
 */
package com.dorvaren.android.ui

private class ReaderCommentContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
