/*
 * Content type function that always returns null, whatever value it receives.
 */
package com.dorvaren.android.ui

private object NullContentTypeInner : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
