/*
 * Draws the header row of the updates section as a lazy-list item: a localized title and a refresh
 * button that reloads the personal timeline.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.PersonalTimelineModel

internal class PersonalHomeBodyItemUpdates(
    private val timeline: PersonalTimelineModel,
    private val app: AppModel,
    private val zh: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all leftover width, which pushes the button to the row's
            // end.
            Text(localized(zh, "动态", "Updates"), Modifier.weight(1f), style = Tokens.title)
            // The button is disabled while timeline.busy is true, so load cannot be triggered
            // again while the model reports busy. The test tag lets UI tests locate it, and
            // heightIn keeps it at least 48dp tall.
            TextButton({ timeline.load(app) }, Modifier.heightIn(min = 48.dp).testTag("personal_timeline_refresh"), enabled = !timeline.busy) { Text(localized(zh, "刷新", "Refresh")) }
        }
    }
}
