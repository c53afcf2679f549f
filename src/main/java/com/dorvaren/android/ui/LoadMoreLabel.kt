/*
 * Gives two forms of the load-more label: a RowScope composable that picks its text from the zh
 * flag, and a class whose invoke resolves its text through mt.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LoadMoreLabel(zh: Boolean) =
    Text(if (zh) "\u52a0\u8f7d\u66f4\u591a" else "Load more")

internal class LoadMoreLabelContent(private val zh: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(mt(zh, "加载更多", "Load more"))
    }
}
