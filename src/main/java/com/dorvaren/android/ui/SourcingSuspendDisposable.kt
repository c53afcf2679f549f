/*
 * Calls SourcingModel.suspendExternal whenever the composition effect that returned this result is
 * disposed.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.dorvaren.android.SourcingModel

class SourcingSuspendDisposable(
    private val model: SourcingModel,
) : DisposableEffectResult {
    override fun dispose() = model.suspendExternal()
}
