/*
 * Shows a language-dependent unavailable message and a retry button that bumps a shared counter.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel

internal class ContentUnavailableItem(
    private val app: AppModel,
    private val retryState: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The Chinese text is used only when app.language is exactly "zh", and any other value
        // gets English.
        Text(
            if (app.language == "zh") {
                "内容不可用，请重试"
            } else {
                "Content unavailable. Retry."
            },
            style = Tokens.body
        )
        // Remembered without keys, so the same lambda is reused across recompositions.
        val retry: () -> Unit = remember {
            {
                // Each tap adds one to the shared count, so 2 becomes 3.
                retryState.intValue = retryState.intValue + 1
            }
        }
        // The label comes from RetryLabel, which is given this button's row scope.
        TextButton(
            retry,
            Modifier
                .heightIn(min = 48.dp)
                .testTag("article_retry"),
            content = { RetryLabel(app)(this) },
        )
    }
}
