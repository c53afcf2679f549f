package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.LearningDetail

internal class LearningDetailHeader(private val detail: LearningDetail) {
    // Title, then the non-empty category and date joined by a middle dot.
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(detail.item.title, style = Tokens.title)
        // Empty category or date is dropped, so no stray dot appears; both empty gives blank text.
        Text(listOf(detail.item.category, detail.item.date).filter(String::isNotEmpty).joinToString(" · "), style = Tokens.metadata)
    }
}
