/*
 * Wraps content in a Material 3 theme built from Tokens, so Material components pick up these
 * colors and text styles.
 */
package com.dorvaren.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun DorvarenTheme(content: @Composable () -> Unit) {
    // Roles not listed keep the library's light defaults, and primary and secondary share the
    // button color.
    val scheme = lightColorScheme(
        primary = Tokens.button,
        onPrimary = Color.White,
        secondary = Tokens.button,
        background = Color.White,
        surface = Color.White,
        onSurface = Tokens.text,
        onSurfaceVariant = Tokens.secondary,
        error = Color(0xFFB42318),
        outlineVariant = Tokens.divider,
    )
    // bodyLarge and bodyMedium both use Tokens.body, and the other typography slots keep Material
    // defaults.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(
            titleLarge = Tokens.title,
            bodyLarge = Tokens.body,
            bodyMedium = Tokens.body,
            labelLarge = Tokens.input,
        ),
        content = content,
    )
}
