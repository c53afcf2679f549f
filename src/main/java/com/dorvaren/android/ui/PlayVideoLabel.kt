/*
 * Row content for a play-video button: an outlined play icon followed by a label in Chinese or
 * English.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PlayVideoLabel(private val zh: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The content description is null because the text beside the icon already names the
        // action.
        Icon(Icons.Outlined.PlayArrow, null)
        Text(mt(zh, "播放视频", "Play video"))
    }
}
