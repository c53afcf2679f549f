/*
 * Row content that shows the channels heading in the hint style, in Chinese when zh is true and in
 * English otherwise.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class HomeHeaderChannelLabel(
    private val zh: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (zh) "频道" else "Channels", style = Tokens.hint)
    }
}
