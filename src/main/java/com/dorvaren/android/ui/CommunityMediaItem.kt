/*
 * Draws one media entry, picked by index for a lazy list, as either an image or a tappable video
 * placeholder. Tapping either form writes that entry into mediaState, so anything reading that
 * state sees which entry was chosen. The zh flag picks the language of each content description.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.data.CommunityMedia

class CommunityMediaItem(private val items: List<CommunityMedia>, private val zh: Boolean, private val mediaState: MutableState<CommunityMedia?>) {
  @Composable
  operator fun invoke(scope: LazyItemScope?, index: Int) {
    // The index must be within items, since the lookup is not bounds-checked.
    val media = items[index]
    // Only the exact kind "image" draws a picture; any other kind, including an unknown one, draws
    // the play box. The aspect ratio is width/height when both are positive, for example 1080 by
    // 1920 gives 0.5625; if either is zero or negative it falls back to 1.5.
    if (media.kind == "image") CommunityImage(
      url = media.url,
      contentDescription = ct(zh, "查看帖子图片", "View post image"),
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).aspectRatio(if (media.width > 0 && media.height > 0) media.width.toFloat() / media.height else 1.5f).clickable(onClick = {
        mediaState.value = media
      }).testTag("community_image_${media.id}"),
      contentScale = ContentScale.Fit,
    ) else Box(
      modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 144.dp).background(Color(0xFF272727)).clickable(onClick = {
        mediaState.value = media
      }).testTag("community_video_${media.id}"),
      contentAlignment = Alignment.Center,
    ) {
      // The 40dp icon sits centred by the box's contentAlignment inside a box at least 144dp tall.
      Icon(Icons.Outlined.PlayArrow, ct(zh, "播放视频", "Play video"), Modifier.size(40.dp), Color.White)
    }
  }
}
