/*
 * Draws the outlined Material Search vector as an icon, with the content description Search, or
 * the Chinese string when zh is true, for screen readers.
 */
package com.dorvaren.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import kotlin.Unit

internal class ReaderPageSearchIcon(
    private val zh: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = if (zh) "搜索" else "Search",
        )
    }
}
