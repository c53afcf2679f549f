/*
 * Renders one lazy-list item for the market screen: a padded column with the Periods row and,
 * below it, a PriceChart for the page. The period passed in is read from the pig filter when
 * model.isPig is true and from the general filter otherwise.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.PricePage

internal class MarketChartItem(
    private val model: MarketModel,
    private val text: MarketText,
    private val page: PricePage?,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Keying remember on model keeps the same model::period reference across
            // recompositions until the model instance changes.
            Periods(if (model.isPig) model.pigFilter.period else model.filter.period, text, remember(model) { model::period })
            // A null page draws no chart, so the item holds only the Periods row.
            page?.let { PriceChart(it, text) }
        }
    }
}
