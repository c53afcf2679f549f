/*
 * Turns a per-option key function into a per-index one via items[index]; an out-of-range index
 * throws.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.MarketOption

class MarketTextItemKey(private val key: Function1<MarketOption, Any>, private val items: List<MarketOption>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        val option = items[index]
        return key.invoke(option)
    }
}
