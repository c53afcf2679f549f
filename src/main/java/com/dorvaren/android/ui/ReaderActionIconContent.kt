/*
 * Draws a fixed 24 dp icon from a drawable resource id, with label as its content description, for
 * use as the icon slot of a badged box.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import kotlin.Unit

private class ReaderActionIconContent(
    private val icon: Int,
    private val label: String,
    private val selected: Boolean,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(badgedBox: BoxScope) {
        // When selected, the icon is tinted with Tokens.brand; otherwise it takes
        // LocalContentColor from the enclosing composition, so unselected icons follow the
        // parent's content color.
        Icon(
            painterResource(icon),
            label,
            Modifier.size(24.dp),
            tint = if (selected) Tokens.brand else LocalContentColor.current,
        )
    }
}
