/*
 * Function object that hands each route it receives to memberWorkbenchAction, together with the
 * member, app and sheet flag it was built with.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState

import com.dorvaren.android.AppModel
import com.dorvaren.android.MemberModel

internal class MemberWorkbenchActionRef1(
    private val member: MemberModel,
    private val app: AppModel,
    private val sheetDelegate: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(route: String) { memberWorkbenchAction(member, app, sheetDelegate, route) }
}
