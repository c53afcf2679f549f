/*
 * Composable label for a row-scoped button that shows the load-more-comments text, with the
 * language picked by the zh flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommunityLoadMoreLabel(private val zh: Boolean) {
    @Composable
    fun invoke(item: RowScope) {
        Text(text = ct(zh, "加载更多评论", "Load more comments"))
    }
}
