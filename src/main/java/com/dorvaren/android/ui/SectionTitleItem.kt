/*
 * Draws a section's title as a lazy-list row in title style, through an extension on the item
 * scope.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.data.BusinessSection

private class SectionTitleItem(
    private val section: BusinessSection
) {
    @Composable
    fun LazyItemScope.Content() {
        // An empty title emits no Text, so this content draws nothing.
        if (section.title.isNotEmpty()) {
            Text(
                section.title,
                style = Tokens.title
            )
        }
    }
}
