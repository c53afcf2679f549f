package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dorvaren.android.AppModel
import kotlin.jvm.functions.Function3

/**
 * Lazy list item shown during the first load, passing a zh flag to the loading indicator.
 */
internal class InitialLoadingItem(
    private val app: AppModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Skip only when the caller reports no change and the composer allows skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    10298006,
                    changed,
                    -1,
                    "com.dorvaren.android.ui.MemberPublicContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MemberPublicContent.kt:57)"
                )
            }
            // The test tag lets UI tests find the initial loading state.
            ContentLoading(
                app.language == "zh",
                modifier = Modifier.testTag("article_initial_loading")
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
