package com.dorvaren.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content of the retry button; only the label language varies.
 */
private class MemberWorkbenchRetryContent(
    private val zh: Boolean
) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int
  ) {
    // Skips recomposition when the changed mask marks everything unchanged and the composer allows
    // skipping.
    if (changed and 0b0001_0001 == 0b0001_0000 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        888827140,
        changed,
        -1,
        "com.dorvaren.android.ui.MemberWorkbench.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MemberWorkbench.kt:105)"
      )
    }
    Text(label(zh, "重试", "Retry"))
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
