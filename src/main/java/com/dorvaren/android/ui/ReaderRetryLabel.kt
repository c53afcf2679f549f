/*
 * Button row content that shows the retry label, in Chinese when zh is true and in English
 * otherwise.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ReaderRetryLabel(
    private val zh: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (zh) "重试" else "Retry")
    }
}
