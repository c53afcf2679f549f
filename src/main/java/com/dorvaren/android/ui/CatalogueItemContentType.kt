/*
 * Turns an item content-type function into an index-based one over market options.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.MarketOption

class CatalogueItemContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<MarketOption>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
