/*
 * Draws one equal-width tool button in a row, with an icon or a spinner above a centered label. A
 * single color, picked from the selected and enabled flags, tints both the icon and the label. The
 * semantics block gives accessibility services the description, the selection and the loading
 * state, and the test tag lets tests find each tool.
 */
package com.dorvaren.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Declared on RowScope because weight(1f) is only available inside a Row, so every tool in the row
 * gets an equal share of the width.
 */
@Composable
internal fun RowScope.ReaderTool(
    label: String,
    @DrawableRes icon: Int,
    tag: String,
    enabled: Boolean = true,
    selected: Boolean = false,
    contentDescription: String = label,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // Selected is checked first, so a tool that is selected but disabled is still drawn in
    // Tokens.button.
    val color = when {
        selected -> Tokens.button
        enabled -> Tokens.secondary
        else -> Tokens.muted
    }
    // Taps are ignored while loading even when enabled is true.
    Column(
        Modifier
            .weight(1f)
            .heightIn(min = 64.dp)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .semantics {
                // Defaults to the label, and the Icon below passes a null description, so this is
                // the text announced for the tool.
                this.contentDescription = contentDescription
                this.selected = selected
                // No state description is set unless loading.
                if (loading) stateDescription = "Loading"
            }
            .testTag(tag)
            .padding(horizontal = 2.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (loading) {
            // Takes the icon's 24dp slot so the label keeps its position, and it is always
            // Tokens.button regardless of the selected or enabled flags.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Tokens.button,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                painterResource(icon),
                null,
                Modifier.size(24.dp),
                tint = color,
            )
        }
        // With fontScale 1.5 or higher the label may wrap to two lines, while at 1.3 it stays on
        // one line and is cut with an ellipsis.
        Text(
            label,
            Modifier.fillMaxWidth(),
            color = color,
            style = Tokens.metadata,
            textAlign = TextAlign.Center,
            // Allow a second line when the user has enlarged the font scale
            maxLines = if (LocalDensity.current.fontScale >= 1.5f) 2 else 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
