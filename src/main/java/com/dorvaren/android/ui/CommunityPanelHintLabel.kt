/*
 * Shows the panel input hint: a request for a report reason of at least 10 characters when the
 * shared panel state is "report", and a general prompt otherwise.
 */
package com.dorvaren.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CommunityPanelHintLabel(
    private val zh: Boolean,
    private val panelDelegate: MutableState<String>,
) {
    @Composable
    fun Content() {
        Text(
            if (panelDelegate.value == "report") {
                ct(zh, "请说明举报原因，至少10字", "Explain the reason, at least 10 characters")
            } else {
                ct(zh, "说点什么，分享你的看法…", "Share your thoughts…")
            },
        )
    }
}
