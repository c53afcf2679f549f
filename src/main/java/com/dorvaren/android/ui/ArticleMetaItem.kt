/*
 * Shows an article's meta text as one lazy-list item, styled with Tokens.metadata.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import com.dorvaren.android.data.Article

internal class ArticleMetaItem(
    private val article: Article,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The LazyItemScope argument is unused, and only the article's meta string is drawn.
        Text(article.meta, style = Tokens.metadata)
    }
}
