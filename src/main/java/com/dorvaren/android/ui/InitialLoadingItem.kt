/*
 * Shows the ContentLoading indicator as a lazy-list item, passing whether the app language is "zh"
 * and a test tag for UI tests.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dorvaren.android.AppModel

internal class InitialLoadingItem(
    private val app: AppModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        ContentLoading(
            app.language == "zh",
            modifier = Modifier.testTag("article_initial_loading")
        )
    }
}
