/*
 * Turns a per-record content-type function into a per-index one by passing items[index] through;
 * an out-of-range index throws.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.PriceRecord

class MarketPriceItemContentType(private val contentType: Function1<PriceRecord, Any?>, private val items: List<PriceRecord>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        val priceRecord = items[index]
        return contentType.invoke(priceRecord)
    }
}
