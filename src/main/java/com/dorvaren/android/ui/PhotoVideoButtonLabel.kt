/*
 * Shows the photo/video button label, handing ct both the Chinese and the English wording along
 * with zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.PhotoVideoButtonLabel(zh: Boolean) {
    Text(ct(zh, "图片 / 视频", "Photo / video"))
}
