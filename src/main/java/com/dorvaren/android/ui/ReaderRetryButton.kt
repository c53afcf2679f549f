/*
 * Lazy list item that shows the article error message above a button that reloads the article.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorvaren.android.AppModel

internal class ReaderRetryButton(
    private val model: AppModel,
    private val zh: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The model's articleError is turned into text in the language that zh selects.
        Text(localMessage(model.articleError, zh), style = Tokens.body)
        // remember(model) keeps one click lambda across recompositions while model is the same;
        // the label is drawn by a ReaderRetryLabel invoked in the button's row.
        TextButton(onClick = remember(model) { { model.readArticle(true) } }, content = { ReaderRetryLabel(zh)(this) })
    }
}
