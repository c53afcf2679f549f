/*
 * Shows a title item in the article-title style, preferring the detail's title over the fallback
 * title.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvaren.android.data.TradeDetail

internal class TradeTitleItem(
    private val detail: TradeDetail?,
    private val title: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Text(
            detail?.title ?: title,
            style = Tokens.articleTitle,
        )
    }
}
