/*
 * Shows, as Text inside a row, the label at one fixed index; that index must lie within labels, or
 * the lookup throws.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommunityFeedLabel(
    private val labels: List<String>,
    private val index: Int,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(labels[index])
    }
}
