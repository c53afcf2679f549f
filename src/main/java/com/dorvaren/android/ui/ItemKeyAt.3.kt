/*
 * Maps a list index to the key of the item at that index.
 */
package com.dorvaren.android.ui

import kotlin.jvm.internal.Lambda

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1),
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
