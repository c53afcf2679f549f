/*
 * Returns contentType of items[index], so an item-based function can be looked up by index.
 */
package com.dorvaren.android.ui

private class SourcingFeedItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
