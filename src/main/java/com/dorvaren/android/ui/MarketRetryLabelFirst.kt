package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row content of the first retry button: shows the localized "Retry" label and emits nothing else.
 */
internal class MarketRetryLabelFirst(
    private val text: MarketText,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(text.t("\u91cd\u8bd5", "Retry"))
    }
}
