/*
 * Turns a list index into key applied to items[index]; an out-of-range index throws.
 */
package com.dorvaren.android.ui

private class SourcingFeedCountryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
