/*
 * Draws a loading placeholder: a text label, an optional tall block for product grids, then three
 * thin bars with a shorter last one. The label is set as the column's only accessibility
 * description, so screen readers announce it once rather than reading each child.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

@Composable
fun ContentLoading(
    isListDetail: Boolean,
    isProductGrid: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The list-detail layout gets its own label, and every other caller gets the English text.
    val label = if (isListDetail) "\u6b63\u5728\u52a0\u8f7d\u2026" else "Loading\u2026"
    Column(
        modifier = modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = label },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, style = Tokens.hint, color = Tokens.secondary)
        // Only product grids get a 180dp block above the bars.
        if (isProductGrid) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(Tokens.productRadius))
                    .background(Tokens.search),
            )
        }
        // Index 2 is the last of the three bars, so it spans 60% of the width while the first two
        // fill the row, like the short final line of a paragraph.
        repeat(3) { index ->
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (index == 2) 0.6f else 1f)
                    .height(16.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Tokens.divider),
            )
        }
    }
}
