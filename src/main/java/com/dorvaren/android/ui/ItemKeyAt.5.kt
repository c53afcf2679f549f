/*
 * Turns a list index into the key that key gives for items at that index; an index outside items
 * throws.
 */
package com.dorvaren.android.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
