/*
 * A key function that returns null for every item, whatever is passed in.
 */
package com.dorvaren.android.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
