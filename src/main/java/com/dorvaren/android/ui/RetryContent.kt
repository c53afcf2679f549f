/*
 * Renders the localized Retry label, chosen by text.t, inside the retry button's row.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RetryContent(private val text: MarketText) {
    @Composable
    fun RowScope.Content() {
        Text(text.t("重试", "Retry"))
    }
}
