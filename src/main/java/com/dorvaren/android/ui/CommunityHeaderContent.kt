/*
 * Renders the community screen's header as two stacked rows: a top bar with a member button, a
 * scrollable tab row and a language toggle, and below it a search field beside a create button.
 * Tab and input state are read from CommunityModel, and the model is handed to helper builders
 * such as communityTabs and communitySearch, which supply the content and callbacks. The zh flag
 * is passed to every label builder so the text follows the current language. Navigation goes
 * through AppModel.selectTab, and MemberModel is touched only by the create button.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.MemberModel
import com.dorvaren.android.data.CommunityContracts

@Composable
internal fun CommunityHeader(
    app: AppModel,
    model: CommunityModel,
    zh: Boolean,
    member: MemberModel,
) {
    Column {
        // Only the tab row gets weight(1f), so the two 48 dp buttons keep their size and the tabs
        // scroll in the width left between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { app.selectTab(4) },
                modifier = Modifier.size(48.dp).testTag("community_member"),
                content = communityMemberIcon(zh),
            )
            // The highlighted tab is the position of model.tab in CommunityContracts.tabs, so the
            // order of that list decides the index.
            ScrollableTabRow(
                selectedTabIndex = CommunityContracts.tabs.indexOf(model.tab),
                modifier = Modifier.weight(1f),
                containerColor = Color(0xFFF5F5F5),
                edgePadding = 0.dp,
                divider = communityTabDivider(),
                indicator = communityTabIndicator(),
                tabs = communityTabs(zh, model),
            )
            // remember(app) keeps the handler from SwitchLanguageAction across recompositions and
            // builds a new one only when app changes.
            TextButton(
                onClick = remember(app) { SwitchLanguageAction(app) },
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag("community_ui_language"),
                content = communityLanguageLabel(zh),
            )
        }
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val input = model.input
            // ct picks the Chinese or English placeholder from zh, and weight(1f) lets the field
            // fill the row beside the fixed-size create button.
            Search(
                input,
                communitySearchInput(model),
                ct(zh, "搜索社群帖子", "Search community posts"),
                Modifier.weight(1f),
                "community_search",
                communitySearch(model),
            )
            // Signed-out users still land on tab 4, just without a new draft.
            IconButton(
                // Signed-in users get a fresh discussion draft before the tab switch.
                onClick = {
                    if (app.account.signedIn) member.composeDiscussion(0L, app.account.id, app.sessionVersion, true)
                    app.selectTab(4)
                },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Tokens.button).testTag("community_create"),
                content = communityCreateIcon(zh),
            )
        }
    }
}
