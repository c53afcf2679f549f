/*
 * Renders one feed entry of a lazy list as a full-width clickable column with its title, date and
 * an optional summary. A click runs OpenFeedItemAction, which is bound to the app model and that
 * entry.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.FeedItem

private class FeedItemRow(
    private val items: List<FeedItem>,
    private val app: AppModel,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Remembered per app and item, so recomposition reuses the same action object.
        val click = remember(app, item) { OpenFeedItemAction(app, item) }
        // Padding comes after clickable, so the 8 dp vertical gap falls inside the touch area.
        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = click).padding(vertical = 8.dp)) {
            Text(item.title, style = Tokens.feedTitle)
            Text(item.date, style = Tokens.metadata)
            // A summary that is empty or only whitespace adds no line.
            if (item.summary.isNotBlank()) Text(item.summary, style = Tokens.body)
        }
    }
}
