/*
 * Shows a feed item's title inside a row, filling the row's width and styled with the body token.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorvaren.android.data.FeedItem

@Composable
internal fun RowScope.FeedItemTitle(item: FeedItem) = Text(
    item.title,
    Modifier.fillMaxWidth(),
    style = Tokens.body,
)
