/*
 * Shows one catalog category's name in a row, using its English or Chinese field depending on
 * text.en. The label turns bold when key equals the model's selected category.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketCategory

internal class CategoryLabel(
    private val text: MarketText,
    private val category: MarketCategory,
    private val key: String,
    private val model: MarketModel,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (text.en) category.en else category.zh,
            style = Tokens.channel,
            fontWeight = if (key == model.category) FontWeight.SemiBold else FontWeight.Normal,
            color = Tokens.text,
        )
    }
}
