/*
 * Refresh button label for a row, choosing the Chinese or English text by the zh flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RefreshLabel(zh: Boolean) =
    Text(if (zh) "\u5237\u65b0" else "Refresh")
