package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label for the language toggle; zh means Chinese is currently shown.
 */
internal class LanguageLabel(private val zh: Boolean) {
    // Shows the name of the language the toggle switches to.
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = if (zh) "EN" else "中文")
    }
}
