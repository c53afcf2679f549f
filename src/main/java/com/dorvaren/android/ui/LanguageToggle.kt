/*
 * Shows the opposite language's label in Tokens.hint style: "EN" while zh is true and "中文"
 * otherwise. It is text only, with no click handling here.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class LanguageToggle(
    private val zh: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (zh) "EN" else "中文",
            style = Tokens.hint,
        )
    }
}
