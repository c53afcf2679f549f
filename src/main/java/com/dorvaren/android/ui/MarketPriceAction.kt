package com.dorvaren.android.ui

import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.PriceRecord

/**
 * Click handler for one price row: opens that record's detail.
 */
internal class MarketPriceAction(
    private val model: MarketModel,
    private val row: PriceRecord,
) : () -> Unit {
    /**
     * Each row gets its own instance, so a click always opens the record it was built with.
     */
    override fun invoke() {
        model.open(row)
    }
}
