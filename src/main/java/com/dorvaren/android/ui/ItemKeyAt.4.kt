/*
 * Maps a list index to the key computed for that element.
 */
package com.dorvaren.android.ui

private class ItemKeyAt(
    private val source: List<*>,
    private val key: (Any?) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(source[index])
}
