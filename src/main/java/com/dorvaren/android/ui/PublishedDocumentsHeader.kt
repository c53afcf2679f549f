/*
 * Lazy-list item with the title-styled heading for the published documents section, its text
 * picked by word from zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PublishedDocumentsHeader(private val zh: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(word(zh, "已发布资料", "Published documents"), style = Tokens.title)
    }
}
