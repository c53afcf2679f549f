/*
 * Renders the short-update composer as one lazy-list item, indented 16dp on both sides, and routes
 * the composer's callbacks to the workspace and timeline models given at construction.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberRoute
import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.PersonalTimelineModel

internal class PersonalHomeBodyItemShortUpdate(
    private val app: AppModel,
    private val workspace: MemberWorkspaceModel,
    private val timeline: PersonalTimelineModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            // The three callbacks are passed by position, in this order: open the "works" route,
            // open the "drafts" route, reload the timeline through app. Swapping them changes
            // which action each composer control fires.
            ShortUpdateComposer(app, { workspace.open(MemberRoute("works"), app) }, { workspace.open(MemberRoute("drafts"), app) }, { timeline.load(app) })
        }
    }
}
