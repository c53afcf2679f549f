/*
 * Key function that returns null for every item it is given.
 */
package com.dorvaren.android.ui

private object ReaderCommentDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
