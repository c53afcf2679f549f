/*
 * Content type function that ignores its argument and always returns null.
 */
package com.dorvaren.android.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
