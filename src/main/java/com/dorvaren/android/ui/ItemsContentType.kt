/*
 * Turns an item-based content-type function into an index-based one by looking up items[index]
 * first and passing that item on.
 */
package com.dorvaren.android.ui

class ItemsContentType : (Int) -> Any? {
    private val contentType: (Any?) -> Any?
    private val items: List<Any?>
    constructor(contentType: (Any?) -> Any?, items: List<Any?>) {
        this.contentType = contentType
        this.items = items
    }
    override fun invoke(index: Int): Any? {

        // An index outside 0 until items.size fails in the list lookup before contentType runs.
        return contentType(items[index])
    }
}
