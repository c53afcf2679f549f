/*
 * Draws Material's outlined Add icon in white, described through ct with the zh flag and both the
 * Chinese and English create-post phrases.
 */
package com.dorvaren.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CreatePostIcon(
    private val zh: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Outlined.Add, ct(zh, "发布帖子", "Create post"), tint = Color.White)
    }
}
