/*
 * Adapts a key function that takes (index, item) into a key lookup by index alone, over a fixed
 * list.
 */
package com.dorvaren.android.ui

private class ReaderCommentIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
