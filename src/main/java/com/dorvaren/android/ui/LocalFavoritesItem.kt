/*
 * Renders the labelled row for the device-favorites section as full-width text on white in the
 * metadata style; the given item scope goes unused.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class LocalFavoritesItem(private val zh: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            label(zh, "本机收藏", "Device favorites"),
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(14.dp)
                .testTag("member_local_favorites"),
            style = Tokens.metadata,
        )
    }
}
