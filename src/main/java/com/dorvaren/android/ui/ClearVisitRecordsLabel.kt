/*
 * Composable row content that shows a single Text, whose string comes from wt given zh, the
 * Chinese text and the English text.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ClearVisitRecordsLabel(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {

        Text(wt(zh, """清除访客记录""", """Clear visit records"""))
    }
}
