/*
 * Shows one label and value as a single body-styled line in a lazy list, joined by a full-width
 * colon; only the value is passed through text.text.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LabelValueLine(private val label: String, private val text: MarketText, private val value: String) {
    @Composable
    fun LazyItemScope.Content() {
        Text(label + "：" + text.text(value), style = Tokens.body)
    }
}
