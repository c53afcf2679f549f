/*
 * Renders the detail header for one price record: its name and variety, the large price with its
 * unit, and then the record's date formatted for its cadence.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.PriceRecord

internal class MarketDetailTitle(private val text: MarketText, private val row: PriceRecord, private val model: MarketModel) {
    @Composable
    fun LazyItemScope.Content() {
        // When model.isPig is true the variety goes through text.breed, otherwise through
        // text.text.
        Text(
            text.text(row.commodity) + " · " + if (model.isPig) text.breed(row.variety) else text.text(row.variety),
            style = Tokens.title,
        )
        // The unit label key is built from currency, unit and commodity together, then resolved by
        // text.text.
        Text(price(row.value) + " " + text.text(unitKey(row.currency, row.unit, row.commodity)), fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp)
        Text(text.date(row.point(), row.cadence), style = Tokens.body)
    }
}
