/*
 * Content slot for a text button that shows a Chinese close label when zh is set, otherwise
 * English.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CloseButtonLabel(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(
        textButton: RowScope
    ) {
        Text(if (zh) "关闭" else "Close")
    }
}
