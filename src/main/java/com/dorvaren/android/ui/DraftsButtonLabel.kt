/*
 * Shows the drafts button label, handing ct both the Chinese and the English wording along with
 * zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun RowScope.DraftsButtonLabel(zh: Boolean) {
    Text(ct(zh, "草稿箱", "Drafts"))
}
