/*
 * Composable row content rendering one Text from wt, given zh and the Chinese and English submit
 * captions.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SubmitLabel(
    private val zh: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {

        Text(wt(zh, """提交发布""", """Submit"""))
    }
}
