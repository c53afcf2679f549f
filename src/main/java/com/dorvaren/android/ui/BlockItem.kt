/*
 * Renders the body block at one index of a list as a lazy-list item.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.BodyBlock

class BlockItem(
    private val items: List<Any?>,
    private val app: AppModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // The cast throws if the entry at that index is not a BodyBlock, and the flag is true only
        // when the language is exactly "zh".
        ArticleBlock(
            items.get(index) as BodyBlock,
            app.language == "zh",
            ReaderTypography.body
        )
    }
}
