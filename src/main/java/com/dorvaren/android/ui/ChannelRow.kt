/*
 * Builds the channel strip for a lazy list item: a sideways-scrolling row with one text button per
 * channel key, then a thin divider. Tapping a button passes its key to model.channel. Each label
 * compares its key with model.selectedChannel to choose its styling.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel

@Composable
internal fun LazyItemScope.ChannelRow(model: AppModel, channels: List<String>, zh: Boolean) {
    // The row scrolls horizontally, so any number of channels fits in the width. Its scroll state
    // is remembered across recompositions.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        channels.forEach { key ->
            val selected = model.selectedChannel == key
            TextButton(
                { model.channel(key) },
                Modifier.heightIn(min = Tokens.touch).testTag("channel_$key"),
                content = { ChannelLabel(key, zh, selected) }
            )
        }
    }
    // The divider is a sibling below the row inside the lazy item, so it stays outside the
    // scrolling area.
    HorizontalDivider(thickness = 0.5.dp, color = Tokens.divider)
}
