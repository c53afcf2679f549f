/*
 * Adapts a key function that takes an item into a key lookup by index, over a fixed list.
 */
package com.dorvaren.android.ui

private class ReaderCommentKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
