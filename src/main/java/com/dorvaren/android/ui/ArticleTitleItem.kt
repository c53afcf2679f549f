/*
 * Shows the article title as a lazy-list item, reading a shared mutable article state so the title
 * can change once an article value is set.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dorvaren.android.data.Article
import com.dorvaren.android.data.MemberContentRoute

internal class ArticleTitleItem(
    private val route: MemberContentRoute,
    private val articleState: MutableState<Article?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // While the state holds null, route.title is shown instead, and the test tag lets UI tests
        // find this text.
        Text(
            articleState.value?.title ?: route.title,
            Modifier.testTag("article_title"),
            style = ReaderTypography.title
        )
    }
}
