/*
 * Renders one entry of a lazy list of personal updates as a rounded, clickable card. The list
 * builds the class once with its rows, workspace model and home, then calls it for each index.
 * Each call looks up that row, builds its click action from the workspace and the row, and shows
 * the home's name, the row's title or text, and its time.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.data.MemberHome
import com.dorvaren.android.data.MemberRow

/** Lazy list item that shows one personal update row as a clickable card. */
internal class PersonalHomeBodyItemContent(
    private val items: List<MemberRow>,
    private val workspace: MemberWorkspaceModel,
    private val home: MemberHome,
    private val zh: Boolean,
) {
    /**
     * The operator lets the list call an instance like a composable function, and index must lie
     * within items, since get throws otherwise.
     */
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item: MemberRow = items.get(index)
        val horizontal: Dp = 16.dp
        // The click handler is kept across recompositions while workspace and row stay the same.
        val onClick = remember(workspace, item) { PersonalHomeBodyOpenContent(workspace, item) }
        // Padding comes before clickable, so the 16dp side margins fall outside the tap area, and
        // the tag embeds the row id (id 42 gives "personal_update_42").
        Surface(
            modifier = Modifier.padding(horizontal = horizontal, vertical = 0.dp).fillMaxWidth().clickable(onClick = onClick).testTag(
                "personal_update_${item.id}"
            ),
            shape = RoundedCornerShape(12.dp),
            color = Tokens.search,
        ) {
            // The author line above the update's text and time.
            Column(Modifier.padding(12.dp)) {
                Text(home.name, style = Tokens.metadata)
                // A blank name falls back to the text, so name " " with text "Hi" shows "Hi".
                Text(item.name.ifBlank { item.text }, style = Tokens.body)
                // An empty time leaves out the third line entirely rather than drawing an empty
                // one.
                if (item.time.isNotEmpty()) Text(item.time, style = Tokens.metadata)
            }
        }
    }
}
