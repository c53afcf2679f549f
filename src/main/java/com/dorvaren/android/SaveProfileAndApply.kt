/*
 * Saves the profile and, if no newer generation has started, adopts the server copy as both
 * profile and baseline.
 */
package com.dorvaren.android

import com.dorvaren.android.data.MemberProfile

internal suspend fun MemberWorkspaceModel.saveProfileAndApply(
    generation: Int,
    app: AppModel,
    draft: MemberProfile,
) {
    val saved = app.saveMemberProfile(draft)
    if (generation != this.generation) return
    profile = saved
    profileBaseline = saved
    needsRefresh = false
    notice = if (app.language == "zh") "\u4e2a\u4eba\u8d44\u6599\u5df2\u4fdd\u5b58" else "Profile saved"
}
