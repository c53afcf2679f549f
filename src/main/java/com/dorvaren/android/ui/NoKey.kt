/*
 * Key function that returns null whatever item it is given.
 */
package com.dorvaren.android.ui

private object NoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
