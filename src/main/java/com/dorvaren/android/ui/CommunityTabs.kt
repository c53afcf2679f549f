/*
 * Emits one Material tab for each entry of CommunityContracts.tabs, labelled in Chinese or English
 * according to the zh flag. Selection is read from model.tab and changed by model.select on click.
 * The selected label is drawn bold in Tokens.text, and the others are drawn at normal weight in
 * Tokens.muted.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityContracts

internal class CommunityTabs(
    private val zh: Boolean,
    private val model: CommunityModel,
) {
    @Composable
    operator fun invoke() {
        // Labels pair with tabs by index, so this order must match CommunityContracts.tabs; more
        // than four tabs would make labels[i] throw.
        val labels = if (zh) {
            listOf("关注", "推荐", "圈子", "热门")
        } else {
            listOf("Following", "For you", "Circles", "Hot")
        }
        // Each test tag embeds t, giving community_tab_ followed by t's string form.
        for ((i, t) in CommunityContracts.tabs.withIndex()) {
            Tab(
                selected = model.tab == t,
                onClick = { model.select(t) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("community_tab_$t"),
                content = {
                    Text(
                        text = labels[i],
                        fontSize = 17.sp,
                        color = if (model.tab == t) Tokens.text else Tokens.muted,
                        fontWeight = if (model.tab == t) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                    )
                },
            )
        }
    }
}
