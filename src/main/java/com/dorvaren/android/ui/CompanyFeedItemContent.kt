/*
 * Draws one lazy-list row as a full-width text button that shows a feed item's title; a click runs
 * the handler that OpenFeedItemAlternate builds for that item.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.FeedItem


class CompanyFeedItemContent(
    private val items: List<Any?>,
    private val app: AppModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as FeedItem
        // Keying remember on app and item keeps the same click handler across recompositions and
        // builds a new one only when either value changes.
        val onClick = remember(app, item) { OpenFeedItemAlternate(app, item) }
        TextButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) {
            FeedItemTitle(item)
        }
    }
}
