/*
 * Renders one row of a lazy grid of feed cards: it takes the pre-chunked row at index, lays its
 * items side by side at equal width, and picks each card's type from the model's current tab,
 * sending every click to model.open with that item.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.FeedItem

@Composable
fun LazyItemScope.SourcingFeedRowContent(index: Int, items: List<List<FeedItem>>, columns: Int, model: SourcingModel, zh: Boolean) {
    // items[index] throws if index is outside items.
    val row = items[index]
    // The IntrinsicSize.Min height plus fillMaxHeight on each Box makes every card in the row as
    // tall as the tallest.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        row.forEach { item ->
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Tabs 1 and 2 share the supplier card, tab 3 uses the buying card, and any other
                // value, 0 included, shows the product card.
                when (model.tab) {
                    1, 2 -> SupplierCard(item, zh) { model.open(item) }
                    3 -> BuyingCard(item, zh) { model.open(item) }
                    else -> ProductCard(item, zh) { model.open(item) }
                }
            }
        }
        // A short row gets one weighted spacer in place of the missing cells
        if (row.size < columns) Spacer(Modifier.weight(1f))
    }
}
