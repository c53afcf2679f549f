/*
 * Row content for a close control that passes zh and both label strings to ct, then shows the text
 * it returns.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommunityPanelCloseLabel(private val zh: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = Text(ct(zh, "关闭", "Close"))
}
