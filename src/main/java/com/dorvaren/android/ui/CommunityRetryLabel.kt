/*
 * Composable text for a row-scoped retry button, with Chinese and English labels chosen by the zh
 * flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommunityRetryLabel(private val zh: Boolean) {
    @Composable
    fun invoke(item: RowScope) {
        Text(text = ct(zh, "重试", "Retry"))
    }
}
