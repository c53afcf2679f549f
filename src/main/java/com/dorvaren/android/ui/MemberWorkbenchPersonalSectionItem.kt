/*
 * Composes the personal services section of the workbench from the personal entries, passing 3 on
 * large layouts and 5 otherwise. Each action string is forwarded to memberWorkbenchAction along
 * with the member, the app and the sheet state.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel

internal class MemberWorkbenchPersonalSectionItem(
    private val zh: Boolean,
    private val large: Boolean,
    private val sheet: MutableState<Boolean>,
    private val member: MemberModel,
    private val app: AppModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        WorkbenchSection(
            label(zh, "个人服务", "Personal services"),
            personal,
            if (large) 3 else 5,
            zh,
            remember(sheet, member, app) {
                { action: String -> memberWorkbenchAction(member, app, sheet, action) }
            },
        )
    }
}
