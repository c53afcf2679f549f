/*
 * Shows the feed's first-load indicator as a lazy list item. It reuses ContentLoading with the
 * feed inset padding and a fixed test tag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun LazyItemScope.InitialLoading(zh: Boolean) = ContentLoading(
    zh,
    modifier = Modifier
        .padding(Tokens.feedInset)
        .testTag("feed_initial_loading")
)
