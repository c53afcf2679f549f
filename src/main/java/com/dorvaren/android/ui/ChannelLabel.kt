/*
 * Draws one channel name in a row, with the text taken from HomeChannels.label for the key and
 * language flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.dorvaren.android.data.HomeChannels

@Composable
internal fun RowScope.ChannelLabel(
    key: String,
    zh: Boolean,
    selected: Boolean
) {
    // A selected channel gets the main text color at semibold weight, and the others get the
    // secondary color at normal weight.
    Text(
        HomeChannels.label(key, zh),
        color = if (selected) Tokens.text else Tokens.secondary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        style = Tokens.channel
    )
}
