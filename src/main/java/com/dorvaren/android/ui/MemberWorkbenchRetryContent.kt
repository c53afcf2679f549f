/*
 * Supplies row-scoped content that shows only the retry text, picked through label with zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MemberWorkbenchRetryContent(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    Text(label(zh, "重试", "Retry"))
  }
}
