/*
 * Wraps one member row as a no-argument callback that asks the workspace to open that row's
 * content.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.MemberWorkspaceModel
import com.dorvaren.android.data.MemberRow

internal class PersonalHomeBodyOpenContent(private val workspace: MemberWorkspaceModel, private val row: MemberRow) : () -> Unit {
    override fun invoke() {
        workspace.openContent(row)
    }
}
