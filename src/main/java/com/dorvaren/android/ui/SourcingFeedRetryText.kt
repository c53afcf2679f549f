/*
 * Row content that shows a single Text whose string is word called with zh and the two retry
 * labels.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SourcingFeedRetryText(
    private val zh: Boolean,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        Text(word(zh, "重试", "Retry"))
    }
}
