package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel

/**
 * Lazy list item body for the business section; captures language, size flag, sheet state, member
 * and app so the callback can reach them.
 */
private class MemberWorkbenchBusinessItem(
    private val zh: Boolean,
    private val large: Boolean,
    private val sheet: MutableState<Boolean>,
    private val member: MemberModel,
    private val app: AppModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int
  ) {
    // Skips when the changed mask marks everything unchanged and the composer may skip, keeping
    // the previous output for this group.
    if (changed and 0b0001_0001 == 0b0001_0000 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        828798263,
        changed,
        -1,
        "com.dorvaren.android.ui.MemberWorkbench.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MemberWorkbench.kt:93)"
      )
    }
    // Large screens use 3 columns and others 4, so large layouts get fewer, wider tiles.
    WorkbenchSection(
        label(zh, "企业与工具", "Business and tools"),
        business,
        if (large) 3 else 4,
        zh,
        remember(sheet, member, app) {
            { part: String -> action(member, app, sheet, part) }
        },
        composer,
        0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
