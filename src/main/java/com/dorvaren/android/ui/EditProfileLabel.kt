/*
 * Renders the edit-profile button label inside a row, picking Chinese or English text through
 * localized.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EditProfileLabel(zh: Boolean) { Text(localized(zh, "编辑资料", "Edit profile")) }
