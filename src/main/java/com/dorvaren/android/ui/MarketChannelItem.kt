/*
 * Renders one lazy-list channel button. The entry at the given index is a category key, which is
 * matched to its catalog entry, labelled through CategoryLabel, and passed to model.chooseCategory
 * on tap.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketCatalog

internal class MarketChannelItem(
    private val items: List<Any?>,
    private val model: MarketModel,
    private val text: MarketText,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a String, or this cast throws.
        val key = items[index] as String
        // first throws if no catalog entry has this key. If several entries share the key, the
        // earliest one is used.
        val category = MarketCatalog.entries.first { candidate -> candidate.key == key }
        TextButton(
            onClick = { model.chooseCategory(key) },
            modifier = Modifier.heightIn(min = 48.dp).testTag("market_channel_$key"),
        ) {
            with(CategoryLabel(text, category, key, model)) { Label() }
        }
    }
}
