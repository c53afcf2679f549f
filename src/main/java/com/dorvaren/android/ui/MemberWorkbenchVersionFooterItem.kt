/*
 * Renders one centered footer line in metadata style: a version label followed by the app name in
 * the chosen language.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class MemberWorkbenchVersionFooterItem(
    private val zh: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // The version text is written into this string and is not read from anywhere else, so it
        // has to be edited here when it changes.
        Text(
            "V0.4.28 · ${label(zh, "牧境通", "SWYHUB")}",
            Modifier.fillMaxWidth().padding(8.dp),
            style = Tokens.metadata,
            textAlign = TextAlign.Center,
        )
    }
}
