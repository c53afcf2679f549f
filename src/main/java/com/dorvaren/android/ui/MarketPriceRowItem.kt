/*
 * Draws the price record at a list index as a PriceRow, with the text source, the model's isPig
 * flag and a MarketPriceAction.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.PriceRecord


class MarketPriceRowItem(private val items: List<PriceRecord>, private val text: MarketText, private val model: MarketModel) {
    @Composable
    operator fun invoke(itemsIndexed: LazyItemScope, index: Int) {
        val priceRecord = items[index]
        val isPigs = model.isPig
        // The action is rebuilt only when the model or the record changes.
        val value = remember(model, priceRecord) { MarketPriceAction(model, priceRecord) }
        PriceRow(priceRecord, text, isPigs, value)
    }
}
