/*
 * Renders the photos button label inside a row, in Chinese or English through localized.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PhotosLabel(zh: Boolean) { Text(localized(zh, "头像封面", "Photos")) }
