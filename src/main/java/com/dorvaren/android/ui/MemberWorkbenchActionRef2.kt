/*
 * Function object that passes every route to memberWorkbenchAction along with its stored member,
 * app and sheet state.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState

import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel

internal class MemberWorkbenchActionRef2(
    private val member: MemberModel,
    private val app: AppModel,
    private val sheetDelegate: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(route: String) { memberWorkbenchAction(member, app, sheetDelegate, route) }
}
