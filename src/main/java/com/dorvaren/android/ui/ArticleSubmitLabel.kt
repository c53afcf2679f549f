/*
 * Supplies a Row slot's label text, showing the Chinese or English word for submit depending on
 * zh.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ArticleSubmitLabel(private val zh: Boolean) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    Text(if (zh) "提交" else "Submit")
  }
}
