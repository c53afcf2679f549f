/*
 * Saves a member news draft through the app, then, if the generation is still current, records the
 * returned id and version along with the baseline and sets a language-dependent notice.
 */
package com.dorvaren.android

import com.dorvaren.android.data.MemberDraft
import com.dorvaren.android.data.SubmissionDraft

internal suspend fun MemberWorkspaceModel.saveNewsDraftAndApply(
    generation: Int,
    app: AppModel,
    draft: MemberDraft,
    baseline: SubmissionDraft,
) {
    val saved = app.saveNewsDraft(draft)
    if (generation != this.generation) return
    newsDraftId = saved.id
    newsDraftVersion = saved.version
    submissionBaseline = baseline
    notice =
        if (app.language == "zh") {
            "\u8349\u7a3f\u5df2\u4fdd\u5b58\u5230\u8d26\u53f7\uff0c\u5c1a\u672a\u63d0\u4ea4\u5ba1\u6838"
        } else {
            "Draft saved to account; not submitted"
        }
}
