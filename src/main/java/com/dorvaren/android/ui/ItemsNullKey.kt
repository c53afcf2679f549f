/*
 * A shared key function that ignores the item and returns null for every input.
 */
package com.dorvaren.android.ui

object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {

        return null
    }
}
