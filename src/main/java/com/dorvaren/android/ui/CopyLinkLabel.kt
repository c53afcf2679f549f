/*
 * Renders the label inside a copy-source-link button row; it reads the shared copied flag on every
 * recomposition, so setting that state to true swaps in the confirmation text.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CopyLinkLabel(private val text: MarketText, private val copiedDelegate: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (copiedDelegate.value) text.t("来源链接已复制", "Source link copied") else text.t("复制来源链接", "Copy source link")
        )
    }
}
