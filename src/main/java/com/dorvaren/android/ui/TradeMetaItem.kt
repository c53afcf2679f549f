/*
 * Shows the detail's meta text as one lazy-list item, in the metadata style from Tokens.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvaren.android.data.TradeDetail

internal class TradeMetaItem(
    private val d: TradeDetail,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Text(d.meta, style = Tokens.metadata)
    }
}
