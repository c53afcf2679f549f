/*
 * Applies a member verification result to the workspace model, unless a newer request started
 * meanwhile; if the page has no verification status, it throws.
 */
package com.dorvaren.android

import com.dorvaren.android.data.MemberVerification

internal suspend fun MemberWorkspaceModel.verifyAndApply(
    requestGeneration: Int,
    app: AppModel,
    edited: MemberVerification,
) {
    val page = app.verifyMember(edited)
    if (requestGeneration != generation) return
    this.page = page
    val verification = page.verification
        ?: error("资质状态未确认")
    this.verification = verification
    verificationBaseline = verification
    notice = page.message
    needsRefresh = false
}
