/*
 * Shows the home channel's label in a row. Its wording comes from text.t, and it turns bold only
 * while the model's selected category is "all".
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.dorvaren.android.MarketModel

internal class AllCategoryLabel(
    private val text: MarketText,
    private val model: MarketModel,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            text.t("首页", "Home"),
            style = Tokens.channel,
            fontWeight = if (model.category == "all") FontWeight.SemiBold else FontWeight.Normal,
            color = Tokens.text,
        )
    }
}
