/*
 * Lazy list item that shows the article's metadata line in the metadata style.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.Article

internal class ReaderMetaText(
    private val article: Article?,
    private val model: AppModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The article's meta wins; otherwise byline and date from model.articleItem are joined
        // with nulls dropped, so byline "A" with no date gives "A", and no articleItem gives an
        // empty string.
        Text(
            article?.meta ?: listOfNotNull(model.articleItem?.byline, model.articleItem?.date)
                .joinToString(" · "),
            style = Tokens.metadata,
        )
    }
}
