/*
 * Draws one community circle as a tappable white card with rounded corners, for a lazy list that
 * calls it with an item index. The circle at that index feeds the click action, the test tag and
 * the card content.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.CommunityModel
import com.dorvaren.android.data.CommunityCircle

internal class CommunityFeedCircleItem(
    private val items: List<CommunityCircle>,
    private val model: CommunityModel,
    private val zh: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val circle = items[index]

        Surface(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .fillMaxWidth()
                .clickable(onClick = remember(model, circle) { CommunityCircleClickAction(model, circle) })
                .testTag("community_circle_${circle.key}"),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            content = CommunityCircleContent(circle, model, zh)
        )
    }
}
