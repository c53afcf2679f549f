/*
 * Row content for the language toggle button.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class HomeHeaderLanguageLabel(
    private val zh: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The label names the other language: zh true shows EN and zh false shows 中文.
        Text(if (zh) "EN" else "中文", style = Tokens.input)
    }
}
