/*
 * Maps a list index to contentType applied to the item at that index.
 */
package com.dorvaren.android.ui

private class SourcingFeedCountryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
