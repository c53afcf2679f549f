/*
 * Shows a Compose Text reading "Cancel", or its Chinese equivalent when zh is true.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CancelLabel(
    private val zh: Boolean,
) {
    @Composable
    fun invoke(
        scope: RowScope,
    ) {
        Text(if (zh) "取消" else "Cancel")
    }
}
