/*
 * Maps a list index to its item's content type through contentType.
 */
package com.dorvaren.android.ui

class ReaderItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
