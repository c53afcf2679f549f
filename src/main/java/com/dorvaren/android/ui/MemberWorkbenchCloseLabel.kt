/*
 * Shows the close label in a row, built by label from zh and both the Chinese and English
 * wordings.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MemberWorkbenchCloseLabel(zh: Boolean) {
    Text(label(zh, "关闭", "Close"))
}
