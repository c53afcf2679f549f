/*
 * Maps a list index to the key computed for the item there.
 */
package com.dorvaren.android.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
