/*
 * Shows a link's title as plain Text, as a RowScope extension so it can be called inside a
 * button's content row.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvaren.android.data.LearningLink

internal class LinkTitleText(
    private val part: LearningLink,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(part.title)
    }
}
