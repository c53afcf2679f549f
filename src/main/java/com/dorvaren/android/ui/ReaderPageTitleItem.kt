/*
 * Lazy-list item that renders the article title, or fallbackTitle when article?.title is null, in
 * the reader title style with the onSurface color and the test tag article_title.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

import com.dorvaren.android.data.Article

import kotlin.Unit

internal class ReaderPageTitleItem(
    private val article: Article?,
    private val fallbackTitle: String,
    private val colors: ColorScheme,
    private val fontScale: MutableFloatState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(
            text = article?.title ?: fallbackTitle,
            modifier = Modifier.testTag("article_title"),
            style = ReaderTypography.title.copy(
                color = colors.onSurface,
                fontSize = 22.sp * fontScale.floatValue,
                lineHeight = 32.sp * fontScale.floatValue,
            ),
        )
    }
}
