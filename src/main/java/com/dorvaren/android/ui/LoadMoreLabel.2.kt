package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text inside the load-more button, chosen by zh.
 */
internal class LoadMoreLabel(private val zh: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(mt(zh, "加载更多", "Load more"))
    }
}
