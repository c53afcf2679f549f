/*
 * Content-type function for price records that returns null for every record given.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.PriceRecord

object MarketPriceNullItemType : Function1<PriceRecord, Nothing?> {
    override operator fun invoke(it: PriceRecord): Nothing? {
        return null
    }
}
