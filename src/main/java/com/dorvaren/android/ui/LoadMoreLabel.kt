package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Chooses the escaped string when zh is true, otherwise the English phrase.
 */
@Composable
internal fun RowScope.LoadMoreLabel(zh: Boolean) =
    Text(if (zh) "\u52a0\u8f7d\u66f4\u591a" else "Load more")
