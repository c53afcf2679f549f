/*
 * Maps an index to its item's key using the given key function.
 */
package com.dorvaren.android.ui

class RichSegmentKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
