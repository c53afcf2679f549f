/*
 * Turns a per-item content-type function into one indexed by list position.
 */
package com.dorvaren.android.ui

private class BlockContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
