/*
 * Shows a one-line notice in a lazy list, in Tokens.body style, telling the user that more options
 * exist and that other filters should be narrowed first.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MoreOptionsNotice(
    private val text: MarketText,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        Text(
            text.t(
                "\u9009\u9879\u8f83\u591a\uff0c\u8bf7\u5148\u7f29\u5c0f\u5176\u4ed6\u7b5b\u9009\u6761\u4ef6",
                "More options exist; narrow other filters first",
            ),
            style = Tokens.body,
        )
    }
}
