package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketCatalog
import com.dorvaren.android.data.MarketCategory
import com.dorvaren.android.data.PricePage
import com.dorvaren.android.data.PriceRecord

private fun marketListSelected(state: MutableState<String>): String = state.value

/**
 * The item keys here must stay unique across the list, including against every PriceRecord key, or
 * LazyColumn throws on duplicates.
 */
private fun marketListContent(
    model: MarketModel,
    list: List<PriceRecord>,
    text: MarketText,
    state: MutableState<String>,
    page: PricePage,
    lazyColumn: LazyListScope
) {
    lazyColumn.item(key = "header") {
        MarketListHeader(text, model, state)
    }
    lazyColumn.item(key = "channels") {
        MarketListChannels(model, text)
    }
    // The grid only appears for the "all" category.
    if (model.category == "all") {
        lazyColumn.item(key = "grid") {
            MarketListGrid(text, model)
        }
    }
    lazyColumn.item(key = "filters") {
        MarketListFilters(text, model, state)
    }
    lazyColumn.item(key = "chart") {
        MarketListChart(model, text, page)
    }
    // The table header is left out when the list is empty, so no column titles show above zero
    // rows; the status item still follows.
    if (!list.isEmpty()) {
        lazyColumn.item(key = "tableHeader") {
            MarketListTableHeader(text)
        }
    }
    lazyColumn.items(list, key = { it.key }) {
        MarketRow(it, text, model.prices, model.unconfirmed)
    }
    lazyColumn.item(key = "status") {
        MarketListStatus(model, text, list, page)
    }
}

@Composable
internal fun MarketGrid(
    text: MarketText,
    choose: (String) -> Unit,
    manage: () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().testTag("market_grid").padding(8.dp)) {
        // Two to five columns, fewer when the width is small or the font scale is large
        val columns = (maxWidth / (64.dp * LocalDensity.current.fontScale)).toInt().coerceIn(2, 5)
        // The manage entry is appended last, so it always sits in the final row after every home
        // category.
        val entries = MarketCatalog.home + MarketCategory("manage", "全部／订阅", "All / subscribe")
        Column {
            entries.chunked(columns).forEach { rowItems ->
                Row(Modifier.fillMaxWidth()) {
                    rowItems.forEach { item ->
                        val select = remember(item, choose, manage) {
                            {
                                // "manage" is routed to manage() instead of choose, so a home
                                // category with that key could never be chosen.
                                if (item.key == "manage") manage() else choose(item.key)
                            }
                        }
                        TextButton(select, Modifier.weight(1f).heightIn(min = 72.dp).testTag("market_entry_${item.key}")) {
                            MarketGridEntry(item, text)
                        }
                    }
                    // Filling the short last row with weighted spacers keeps its buttons the same
                    // width as the full rows above.
                    repeat(columns - rowItems.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun MarketGridEntry(
    item: MarketCategory,
    text: MarketText,
) {
    Column(
        Modifier
            .semantics { contentDescription = item.label(text.english) }
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            item.label(text.english),
            color = Foreground,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
