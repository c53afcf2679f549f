/*
 * Turns an item key function into an index-based one over market options.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.MarketOption

class CatalogueItemKey(
    private val key: ((Any?) -> Any),
    private val items: List<MarketOption>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
