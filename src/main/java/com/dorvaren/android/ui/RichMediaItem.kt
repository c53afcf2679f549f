/*
 * Renders one media entry of a lazy list, chosen by index from pairs whose first element is a kind
 * tag and whose second is passed to Contracts.imageUrl. An "img" entry whose resolved URL is
 * non-empty loads as an image with disk and memory caching both disabled. Any other kind, or an
 * empty URL, shows a hint text instead.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.dorvaren.android.data.Contracts

class RichMediaItem(private val items: List<Pair<String, String>>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val media = items[index]
        // Only images get a preview; other media show a placeholder note.
        val url = if (media.first == "img") Contracts.imageUrl(media.second) else ""
        if (url.isNotEmpty()) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(url).diskCachePolicy(CachePolicy.DISABLED).memoryCachePolicy(CachePolicy.DISABLED).build(),
                contentDescription = "原有图片 / Existing image",
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp, max = 300.dp)
            )
        } else {
            Text("原有媒体保持原位 / Existing media remains in place", style = Tokens.hint)
        }
    }
}
