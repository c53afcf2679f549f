/*
 * Row content for the second retry button, showing the same localized retry label as
 * MarketRetryLabelFirst through text.t.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MarketRetryLabelSecond(
    private val text: MarketText,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(text.t("\u91cd\u8bd5", "Retry"))
    }
}
