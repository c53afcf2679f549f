/*
 * Removes a file row, using the company section for the companyFiles route and catalogProduct for
 * any other route. While the request is still current, it shows the result message and flags a
 * refresh.
 */
package com.dorvaren.android

import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberRow

internal suspend fun MemberWorkspaceModel.removeFile(
    requestGeneration: Int,
    app: AppModel,
    state: MemberPage,
    row: MemberRow
) {
    val result = app.removeMemberFile(
        state.fileDraft,
        state.fileVersion,
        row.id,
        when (route.feature) {
            "companyFiles" -> "company"
            else -> "catalogProduct"
        }
    )
    if (requestGeneration == generation) {
        notice = result.message
        needsRefresh = true
    }
}
