/*
 * Maps a list index to the type function's result for that element.
 */
package com.dorvaren.android.ui

private class ItemContentTypeAt(
    private val source: List<*>,
    private val type: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int) = type(source[index])
}
