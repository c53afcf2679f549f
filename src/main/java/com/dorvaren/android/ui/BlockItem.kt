package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dorvaren.android.AppModel
import com.dorvaren.android.data.BodyBlock
import kotlin.jvm.internal.Lambda

/**
 * Lazy list item that renders the body block at a given index.
 */
class BlockItem(
    private val items: List<Any?>,
    private val app: AppModel,
) : Lambda<Unit>(
    4
),
    (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark scope and index as changed or unchanged when the caller left them undecided.
        var dirty = changed
        // Bits 6 describe the scope; when neither is set, ask the composer and record 4 for
        // changed or 2 for unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        // Bits 48 describe the index the same way: 32 for changed, 16 for unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // 146 means both arguments are unchanged and no other flagged bit is set, so a skipping
        // composer may reuse the output.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Every entry in items must be a BodyBlock, or this cast throws.
            ArticleBlock(
                items.get(index) as BodyBlock,
                app.language == "zh",
                ReaderTypography.body
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
