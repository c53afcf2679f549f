/*
 * Shows a download-access notice as a lazy list item, passing zh and both wordings to mt and using
 * the body text style.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DownloadNoticeText(
    private val zh: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            mt(zh, "资料下载需要学习站授权", "Resource downloads require learning-site access"),
            style = Tokens.body,
        )
    }
}
