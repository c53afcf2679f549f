/*
 * Returns key of items[index], so each key depends on the item rather than its position.
 */
package com.dorvaren.android.ui

private class SourcingFeedItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
