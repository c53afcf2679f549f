/*
 * Holds fixed design values as one object's properties: opaque ARGB colours, dp sizes and sp text
 * styles, each built once when the object is first accessed. Only the metadata style carries its
 * own colour; the other styles leave colour unspecified, so it comes from where they are applied.
 */
package com.dorvaren.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared colour, dimension and text style tokens. */
internal object Tokens {
    /**
     * Every colour has a leading FF alpha byte, so all are fully opaque.
     */
    val sourcingBackground = Color(0xFFF4F5F7)
    val productSurface = Color(0xFFFFFFFF)
    val productBorder = Color(0xFFDFE3E8)
    val productRadius = 8.dp
    val productInset = 10.dp
    val productImageBackground = Color(0xFFF9FAFB)
    val memberBackground = Color(0xFFF5F5F5)
    val memberHeader = Color(0xFFFFF5F5)
    val memberAvatar = 56.dp
    val memberTile = 68.dp
    val memberGutter = 12.dp
    val memberGap = 8.dp
    val memberHeaderInset = 28.dp
    val brand = Color(0xFFFF403A)
    /**
     * Same value as danger, but changing one does not change the other.
     */
    val button = Color(0xFFD92D32)
    val text = Color(0xFF1F2329)
    val secondary = Color(0xFF555555)
    val muted = Color(0xFF737373)
    val divider = Color(0xFFE8E8E8)
    val search = Color(0xFFF4F5F7)
    val primary = Color(0xFF52759B)
    val danger = Color(0xFFD92D32)
    val touch = 48.dp
    val header = 52.dp
    val searchVisual = 40.dp
    val feedInset = 16.dp
    val articleInset = 20.dp
    val paragraphGap = 12.dp

    val title = TextStyle(fontSize = 18.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    val feedTitle = TextStyle(fontSize = 17.sp, lineHeight = 25.sp)
    val articleTitle = TextStyle(fontSize = 17.sp, lineHeight = 25.sp, fontWeight = FontWeight.SemiBold)
    val articleBody = TextStyle(fontSize = 16.sp, lineHeight = 25.sp)
    val body = TextStyle(fontSize = 15.sp, lineHeight = 23.sp)
    val input = TextStyle(fontSize = 15.sp, lineHeight = 22.sp)
    val hint = TextStyle(fontSize = 14.sp, lineHeight = 22.sp)
    val channel = TextStyle(fontSize = 18.sp, lineHeight = 26.sp)
    val section = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
    /**
     * muted is declared above this line, so it is already set when this style is built; moving it
     * below would read it before initialisation.
     */
    val metadata = TextStyle(fontSize = 12.sp, lineHeight = 18.sp, color = muted)
    val bottom = TextStyle(fontSize = 11.sp, lineHeight = 16.sp)
}
