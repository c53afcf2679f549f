/*
 * Uploads the selected file against the page's draft and version and, for a current generation,
 * clears the upload, requests a refresh and shows the result message.
 */
package com.dorvaren.android

import androidx.lifecycle.viewModelScope
import com.dorvaren.android.data.MemberPage
import com.dorvaren.android.data.MemberUpload
import kotlinx.coroutines.launch

internal suspend fun MemberWorkspaceModel.uploadAndApply(
    generation: Int,
    app: AppModel,
    kind: String,
    state: MemberPage,
    role: String,
    spec: Long,
    selected: MemberUpload,
) {
    val result = app.memberUpload(kind, state.fileDraft, state.fileVersion, role, spec, selected) {
        // Progress updates that arrive after the generation has changed are dropped.
        viewModelScope.launch { if (generation == this@uploadAndApply.generation) progress = it }
    }
    if (generation != this.generation) return
    clearUpload()
    needsRefresh = true
    notice = result.message
}
