/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package com.dorvaren.android.ui

private class ItemContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
