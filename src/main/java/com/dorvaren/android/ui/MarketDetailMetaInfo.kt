/*
 * Shows a record's source, location and frequency as three body-styled lines, each with a label
 * picked by text.t and a value passed through the matching formatter.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.PriceRecord

internal class MarketDetailMetaInfo(private val text: MarketText, private val row: PriceRecord) {
    @Composable
    fun LazyItemScope.Content() {
        Text(text.t("来源：", "Source: ") + text.text(row.source), style = Tokens.body)
        // Country and region are formatted separately and joined with a middle dot.
        Text(text.t("国家／地区：", "Country / area: ") + text.country(row.country) + " · " + text.region(row.region), style = Tokens.body)
        Text(text.t("频率：", "Frequency: ") + text.frequency(row.cadence), style = Tokens.body)
    }
}
