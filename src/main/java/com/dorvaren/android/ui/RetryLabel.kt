/*
 * Supplies retry button labels in two forms. One is a composable whose text depends on the
 * language flag and on whether the refresh failed. The other is a composable function object that
 * reads the language from the app model.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.FeedState

@Composable
internal fun RowScope.RetryLabel(zh: Boolean, state: FeedState) =
    Text(
        if (zh) {
            if (state.failedRefresh) "\u5237\u65b0\u91cd\u8bd5" else "\u91cd\u8bd5\u52a0\u8f7d\u66f4\u591a"
        } else {
            // When failedRefresh is true, the label uses the refresh wording; otherwise it speaks
            // of retrying the load-more step.
            if (state.failedRefresh) "Refresh and retry" else "Retry loading more"
        }
    )

internal class RetryLabel(
    private val app: AppModel,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(row: RowScope) {
        // Only the exact value zh selects the Chinese text; any other language value gets Retry.
        Text(if (app.language == "zh") "重试" else "Retry")
    }
}
