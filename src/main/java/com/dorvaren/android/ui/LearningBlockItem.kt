/*
 * Draws one learning block from a shared item list as a lazy-list row, choosing the view by the
 * block's kind. Video blocks become a full-width button running SetLearningVideoAction, and images
 * load through Coil and run SetLearningImageAction on click. Both actions receive mediaState, the
 * media state shared with the caller. Unsupported videos show a fixed message, and every other
 * kind becomes selectable text.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.dorvaren.android.data.BusinessMedia
import com.dorvaren.android.data.LearningBlock
import com.dorvaren.android.data.LearningDetail
import com.dorvaren.android.data.publicImageCacheUrl

class LearningBlockItem(
    private val items: List<Any?>,
    private val detail: LearningDetail,
    private val zh: Boolean,
    private val mediaState: MutableState<BusinessMedia?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must point at a LearningBlock in items; any other element type fails this cast
        // at runtime.
        val block = items[index] as LearningBlock
        // Kinds are matched as exact strings, so an unknown or misspelled kind falls through to
        // the text branch rather than failing.
        when (block.kind) {
            "video" -> TextButton(
                onClick = remember(detail, block) { SetLearningVideoAction(detail, block, mediaState) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 144.dp),
            ) { PlayVideoLabel(zh)(this) }
            "unsupportedVideo" -> Text(mt(zh, "此视频格式暂不支持", "This video format is not supported"), style = Tokens.body)
            "image" -> {
                // LocalContext is read here because ImageRequest.Builder needs a Context.
                val context = LocalContext.current
                // Only public image URLs may be cached on disk and in memory.
                val request = ImageRequest.Builder(context)
                    .data(block.url)
                    .diskCachePolicy(if (publicImageCacheUrl(block.url)) CachePolicy.ENABLED else CachePolicy.DISABLED)
                    .memoryCachePolicy(if (publicImageCacheUrl(block.url)) CachePolicy.ENABLED else CachePolicy.DISABLED)
                    .build()
                // The height stays between 160 and 480 dp. The click action is remembered per
                // block, as the video action is remembered per detail and block, so recomposition
                // reuses the same instance.
                AsyncImage(
                    model = request,
                    contentDescription = block.text,
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 160.dp, max = 480.dp)
                        .clickable(onClick = remember(block) { SetLearningImageAction(block, mediaState) }),
                )
            }
            else -> SelectionContainer { BlockTextContent(block)() }
        }
    }
}
