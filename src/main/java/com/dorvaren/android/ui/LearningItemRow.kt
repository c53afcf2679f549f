/*
 * Draws one tappable learning entry from a list, chosen by index, with a divider below it. The
 * object is itself a composable function of item scope and index, so it can be used as a lazy-list
 * item body. Tapping runs an OpenLearningItemAction built from the model and that item.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.LearningModel
import com.dorvaren.android.data.LearningItem

internal class LearningItemRow(
    private val items: List<LearningItem>,
    private val model: LearningModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, so the caller should size the list call from this same
        // list.
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = OpenLearningItemAction(model, item))
                .padding(16.dp)
                .testTag("learning_${item.kind}_${item.id}"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(item.title, style = Tokens.feedTitle)
            if (item.summary.isNotEmpty()) {
                Text(item.summary, style = Tokens.body, maxLines = 3)
            }
            // Empty parts are dropped before joining: category "News" with an empty date shows
            // "News", and both empty give a blank line.
            Text(
                listOf(item.category, item.date)
                    .filter { it.isNotEmpty() }
                    .joinToString(" · "),
                style = Tokens.metadata,
            )
        }
        HorizontalDivider(color = Tokens.divider)
    }
}
