/*
 * Turns a per-option content-type function into a per-index one by passing items[index] through;
 * an out-of-range index throws.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.MarketOption

class MarketTextItemContentType(private val contentType: Function1<MarketOption, Any?>, private val items: List<MarketOption>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        val option = items[index]
        return contentType.invoke(option)
    }
}
