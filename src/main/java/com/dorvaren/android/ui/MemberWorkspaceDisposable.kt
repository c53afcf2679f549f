/*
 * Compose calls dispose when the owning DisposableEffect leaves composition or restarts, and this
 * forwards that moment to model.suspendScreen().
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.dorvaren.android.MemberWorkspaceModel

class MemberWorkspaceDisposable : DisposableEffectResult {
    private val model: MemberWorkspaceModel
    constructor(model: MemberWorkspaceModel) {
        this.model = model
    }
    override fun dispose() {

        model.suspendScreen()
    }
}
