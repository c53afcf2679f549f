/*
 * Lazy list item that shows the article title in the reader's title style.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.Article

internal class ReaderTitleText(
    private val article: Article?,
    private val model: AppModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Uses the article's title, falls back to model.articleItem's title, and shows an empty
        // string when neither exists; the article_title test tag lets UI tests find this text.
        Text(
            article?.title ?: model.articleItem?.title.orEmpty(),
            Modifier.testTag("article_title"),
            style = ReaderTypography.title,
        )
    }
}
