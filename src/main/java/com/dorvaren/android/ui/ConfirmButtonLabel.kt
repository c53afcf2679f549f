/*
 * Shows the confirm button label, handing ct both the Chinese and the English wording along with
 * zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.ConfirmButtonLabel(zh: Boolean) {
    Text(ct(zh, "确认发布", "Confirm"))
}
