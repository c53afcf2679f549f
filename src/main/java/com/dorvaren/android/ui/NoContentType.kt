/*
 * A content-type function that returns null for every item, whatever the item is.
 */
package com.dorvaren.android.ui

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
