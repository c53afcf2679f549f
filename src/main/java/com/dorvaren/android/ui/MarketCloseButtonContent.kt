/*
 * Renders a close button's label as one Text showing what MarketText.t returns for the two given
 * strings.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MarketCloseButtonContent(private val text: MarketText) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(text.t("\u5173\u95ed", "Close"))
    }
}
