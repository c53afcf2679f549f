/*
 * Supplies a row's system-share label text, handing ct the zh flag plus Chinese and English
 * strings.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommunityShareLabel(private val zh: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(ct(zh, "系统分享", "Share with another app"))
    }
}
