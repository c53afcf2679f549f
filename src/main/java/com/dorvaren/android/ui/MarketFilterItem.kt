/*
 * Builds the filter grid item: four buttons for region, variety, basis and cadence, each showing a
 * bilingual title over the current value. Values come from model.pigFilter when model.isPig is
 * true, and otherwise from model.filter and model.label. Tapping a button writes its key into the
 * shared panel state. Outside pig mode, it also calls model.options with that key.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.MarketModel

internal class MarketListFilters(
    private val text: MarketText,
    private val model: MarketModel,
    private val panel: MutableState<String>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A font scale of 1.5 or more gives two rows of two buttons. Any smaller scale puts
            // all four buttons in one row.
            val columns = if (LocalDensity.current.fontScale >= 1.5f) 2 else 4
            listOf("region", "variety", "basis", "cadence").chunked(columns).forEach { chunk ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    chunk.forEach { key ->
                        val cn = when (key) { "region" -> "地区"; "variety" -> "品种"; "basis" -> "口径"; else -> "时间" }
                        val en = when (key) { "region" -> "Region"; "variety" -> "Product"; "basis" -> "Basis"; else -> "Time" }
                        val title = text.t(cn, en)
                        // In pig mode, breed "all" forces basis to Official and cadence to
                        // "observed-weekly", whatever pigFilter.cadence holds. An empty region
                        // shows All provinces, and any other mode value that resolves to empty
                        // text shows All.
                        val value = if (model.isPig) when (key) {
                            "variety" -> text.breed(model.pigFilter.breed)
                            "basis" -> if (model.pigFilter.breed == "all") text.t("官方监测", "Official") else text.t("行业参考", "Reference")
                            "region" -> if (model.pigFilter.region.isEmpty()) text.t("全部省份", "All provinces") else text.region(model.pigFilter.region)
                            else -> text.frequency(if (model.pigFilter.breed == "all") "observed-weekly" else model.pigFilter.cadence)
                        } else when (key) {
                            "cadence" -> text.frequency(model.filter.cadence)
                            else -> text.text(model.label(key)).ifEmpty { text.t("全部", "All") }
                        }
                        // Keying remember on key and model gives each button one stable click
                        // lambda. The panel key is set before options is requested.
                        val open = remember(key, model) { { panel.value = key; if (!model.isPig) model.options(key) } }
                        // weight(1f) splits each row evenly, so a button gets a quarter of the
                        // width in a four-column row and half in a two-column row. The test tag
                        // becomes, for example, market_filter_region.
                        TextButton(open, Modifier.weight(1f).heightIn(min = 56.dp).testTag("market_filter_$key"), contentPadding = PaddingValues(horizontal = 2.dp, vertical = 8.dp)) {
                            MarketFilterLabel(title, value)
                        }
                    }
                }
            }
        }
    }
}
