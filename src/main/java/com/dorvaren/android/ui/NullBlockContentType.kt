/*
 * Accepts any argument and always returns null, whatever value it receives.
 */
package com.dorvaren.android.ui

object NullBlockContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
