/*
 * Publishes a member draft and, if its generation is still current, stores the draft as the saved
 * baseline, marks the list stale and shows a status notice in the app language.
 */
package com.dorvaren.android

import com.dorvaren.android.data.SubmissionDraft

internal suspend fun publishMemberDraft(generation: Int, app: AppModel, draft: SubmissionDraft, model: MemberWorkspaceModel) {
    val status = app.publishMemberSubmission(draft)
    if (generation == model.generation) {
        model.submissionBaseline = draft
        model.needsRefresh = true
        // Any status other than published or verification is reported as pending review.
        model.notice = when (status) {
            "published" -> if (app.language == "zh") "已公开发布" else "Published"
            "verification" -> if (app.language == "zh") "已保存，须完成账户验证" else "Saved; account verification required"
            else -> if (app.language == "zh") "已提交，等待审核；尚未公开" else "Submitted for review; not public"
        }
    }
}
