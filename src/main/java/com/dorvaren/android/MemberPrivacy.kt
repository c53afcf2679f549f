/*
 * Applies the visit-privacy setting and, unless a newer generation has started, shows the returned
 * page and its message and clears the refresh flag.
 */
package com.dorvaren.android

import com.dorvaren.android.data.MemberPage

internal suspend fun applyMemberPrivacy(generation: Int, app: AppModel, enabled: Boolean, clear: Boolean, model: MemberWorkspaceModel) {
    val result: MemberPage = app.visitPrivacy(enabled, clear)
    if (generation == model.generation) {
        model.page = result
        model.notice = result.message
        model.needsRefresh = false
    }
}
