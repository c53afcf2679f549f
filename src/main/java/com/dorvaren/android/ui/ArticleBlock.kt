/*
 * Renders one article body block as an image, a video button, an unsupported-media notice, a
 * sideways-scrolling table row or selectable text, checking the image field first and then the
 * kind string. Tapping the image or the video button stores a BusinessMedia in remembered state,
 * which shows MediaPanel under the block until its close callback clears that state.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorvaren.android.data.BusinessMedia

@Composable
fun ArticleBlock(block: com.dorvaren.android.data.BodyBlock, zh: Boolean, style: TextStyle = Tokens.articleBody) {
    // The state is keyed on block, so a new block starts with no panel open.
    val media = remember(block) { mutableStateOf<BusinessMedia?>(null) }
    when {
        // A non-empty image wins over any kind, so an image block with kind "video" still draws as
        // an image.
        block.image.isNotEmpty() -> AsyncImage(
            model = block.image, contentDescription = null,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 480.dp)
                .clickable { media.value = BusinessMedia("image", "", block.image) }
        )
        block.kind == "video" -> OutlinedButton(onClick = { media.value = BusinessMedia("video", "", block.media) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (zh) "播放文章视频" else "Play article video") }
        block.kind == "unsupportedMedia" -> Text(if (zh) "此媒体暂不支持原生播放" else "This media cannot be played in the app", style = Tokens.hint)
        // Each cell is held between 100 and 240 dp wide, and a row wider than the screen scrolls
        // sideways instead of wrapping.
        block.kind == "tableRow" -> Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            block.cells.forEach { cell -> SelectionContainer { Text(cell, modifier = Modifier.widthIn(min = 100.dp, max = 240.dp).padding(8.dp), style = style) } }
        }
        else -> SelectionContainer {
            // Every kind not matched above, including an empty one, lands here; only "list" and
            // "quote" get a prefix.
            val prefix = if (block.kind == "list") "• " else if (block.kind == "quote") "❝ " else ""
            // "code" is checked before heading, so a code block marked as a heading stays
            // monospace and is not made semibold.
            Text(
                prefix + block.text,
                modifier = Modifier.testTag("article_paragraph"),
                style = if (block.kind == "code") style.copy(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                else if (block.heading) style.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                else style
            )
        }
    }
    // Setting the state to null in the close callback removes the panel.
    media.value?.let { item -> MediaPanel(item, zh) { media.value = null } }
}
