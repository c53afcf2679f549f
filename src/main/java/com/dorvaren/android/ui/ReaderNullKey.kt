/*
 * Key function that returns null for every item it is given.
 */
package com.dorvaren.android.ui

object ReaderNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
