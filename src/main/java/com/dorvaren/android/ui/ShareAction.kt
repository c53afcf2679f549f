/*
 * Draws the outlined Share icon, setting no tint or size here. Its description is produced by ct
 * from the zh flag and both language phrases.
 */
package com.dorvaren.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ShareAction(
    private val zh: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = ct(zh, "分享", "Share"),
        )
    }
}
