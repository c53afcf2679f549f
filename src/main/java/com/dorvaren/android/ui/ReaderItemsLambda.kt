/*
 * Renders one reader list row for the block at a given index, showing its image at full width when
 * the block has one and otherwise its text in the reader body style.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorvaren.android.data.BodyBlock

// One reader list row: the block's image when it has one, otherwise its text as a paragraph.
class ReaderItemsLambda(private val items: List<BodyBlock>) {
  @Composable
  public fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must lie within items, or the list lookup throws.
    val block = items[index]
    // A block with both an image and text shows only the image.
    if (block.image.isNotEmpty()) {
      // The row stays at least 160dp tall whatever the image's own size.
      AsyncImage(
        model = block.image,
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().then(other = Modifier.heightIn(min = 160.dp)),
      )
    } else {
      // Headings carry the same paragraph test tag and differ only in weight.
      Text(
        text = block.text,
        modifier = Modifier.testTag(tag = "article_paragraph"),
        style = ReaderTypography.body,
        fontWeight = if (block.heading) FontWeight.SemiBold else FontWeight.Normal,
      )
    }
  }
}
