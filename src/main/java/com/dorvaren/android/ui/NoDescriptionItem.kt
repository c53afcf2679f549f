/*
 * Lazy-list item that shows a body-styled notice that no description is published, with text
 * picked by word from zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NoDescriptionItem(private val zh: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(word(zh, "暂无已发布介绍", "No published description"), style = Tokens.body)
    }
}
