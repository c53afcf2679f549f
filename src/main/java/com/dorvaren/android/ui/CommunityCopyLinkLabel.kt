/*
 * Supplies a row's copy-public-link label text, handing ct the zh flag plus Chinese and English
 * strings.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CommunityCopyLinkLabel(private val zh: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(ct(zh, "复制公开链接", "Copy public link"))
    }
}
