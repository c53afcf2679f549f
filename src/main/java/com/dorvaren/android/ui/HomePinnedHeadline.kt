/*
 * Draws one pinned feed headline as a full-width tappable row with a hairline divider below it.
 * The title is capped at two lines with an ellipsis, and the row's test tag is built from the item
 * key.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvaren.android.data.FeedItem

@Composable
fun HomePinnedHeadline(item: FeedItem, open: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics {
            testTagsAsResourceId = true
        }.testTag("home_pinned_${item.key}").clickable(onClick = open).padding(
            horizontal = Tokens.feedInset,
            vertical = 14.dp,
        ),
    ) {
        Text(
            item.title,
            style = Tokens.title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = Tokens.divider)
}
