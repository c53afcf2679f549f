package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dorvaren.android.AppModel
import kotlin.jvm.functions.Function3

/**
 * Label content for the retry button, chosen by the app language.
 */
internal class RetryLabel(
    private val app: AppModel,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(row: RowScope, composer: Composer, changed: Int) {
        // Skip recomposition only when the caller reports no change and the composer allows
        // skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -413684388,
                    changed,
                    -1,
                    "com.dorvaren.android.ui.MemberPublicContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MemberPublicContent.kt:56)"
                )
            }
            // Any language other than "zh" falls back to English.
            Text(if (app.language == "zh") "重试" else "Retry")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
