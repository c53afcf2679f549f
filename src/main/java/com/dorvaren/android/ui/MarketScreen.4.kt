package com.dorvaren.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.data.MarketFilter

/**
 * The caller owns the selection; this row only highlights the period equal to selected and reports
 * taps.
 */
@Composable
private fun Periods(selected: String, text: MarketText, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        for (period in MarketFilter.periods) {
            // The 48dp minimum height keeps each button a usable touch target, and the period_ tag
            // lets tests find each button.
            TextButton(onClick = { onSelect(period) }, modifier = Modifier.heightIn(min = 48.dp).testTag("period_$period")) {
                Text(
                    text = if (text.en) period else mapOf("1m" to "1月", "1y" to "1年", "5y" to "5年", "10y" to "10年").getValue(period),
                    color = if (selected == period) Tokens.button else Tokens.secondary
                )
            }
        }
    }
}
