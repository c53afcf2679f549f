/*
 * Composable row content rendering one Text, built by passing zh with the Chinese and English
 * page-forward captions to wt.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class NextPageLabel(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {

        Text(wt(zh, """下一页""", """Next"""))
    }
}
