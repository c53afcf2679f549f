/*
 * Renders the business and tools workbench section as a lazy-list item. It passes WorkbenchSection
 * the label, the business entries, a count of 3 when large and 4 otherwise, and a callback that
 * forwards each chosen part to memberWorkbenchAction.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel

internal class MemberWorkbenchBusinessItem(
    private val zh: Boolean,
    private val large: Boolean,
    private val sheet: MutableState<Boolean>,
    private val member: MemberModel,
    private val app: AppModel
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // The callback is remembered on sheet, member and app, so recompositions reuse one instance
    // until any of the three changes.
    WorkbenchSection(
        label(zh, "企业与工具", "Business and tools"),
        business,
        if (large) 3 else 4,
        zh,
        remember(sheet, member, app) {
            { part: String -> memberWorkbenchAction(member, app, sheet, part) }
        })
  }
}
