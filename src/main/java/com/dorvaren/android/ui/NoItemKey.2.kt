/*
 * Key function that ignores its argument and always returns null.
 */
package com.dorvaren.android.ui

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
