/*
 * Fixed reading-text styles and spacing: a 22sp title, a 16sp body on a 30sp line height, and a
 * 16dp inset and paragraph gap.
 */
package com.dorvaren.android.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ReaderTypography {
    val title = TextStyle(fontSize = 22.sp, lineHeight = 32.sp, fontWeight = FontWeight.Normal)
    val body = TextStyle(fontSize = 16.sp, lineHeight = 30.sp)
    val inset = 16.dp
    val paragraphGap = 16.dp
}
