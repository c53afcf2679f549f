/*
 * Content type by index that reads the item, so a bad index still throws, then always returns
 * null.
 */
package com.dorvaren.android.ui

private class ReaderCommentIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
