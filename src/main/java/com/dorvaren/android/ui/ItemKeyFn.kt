/*
 * Maps a list index to the key that the function gives its item.
 */
package com.dorvaren.android.ui

private class ItemKeyFn(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
