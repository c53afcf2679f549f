/*
 * Ignores its argument and returns null for every value passed in.
 */
package com.dorvaren.android.ui

object NullBlockKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
