/*
 * Renders a placeholder row saying there are no device favorites, in the hint style with 16 dp
 * padding. Unlike the device favorites label row, it has no test tag.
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
import androidx.compose.ui.unit.dp

internal class NoFavoritesItem(private val zh: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            label(zh, "暂无本机收藏", "No device favorites"),
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(16.dp),
            style = Tokens.hint,
        )
    }
}
