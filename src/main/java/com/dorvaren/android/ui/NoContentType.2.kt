/*
 * Content-type function that returns null for every item it receives.
 */
package com.dorvaren.android.ui

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
