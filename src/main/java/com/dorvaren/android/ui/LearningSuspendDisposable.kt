/*
 * Calls LearningModel.suspend whenever the composition effect that returned this result is
 * disposed.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.dorvaren.android.LearningModel

class LearningSuspendDisposable(
    private val model: LearningModel,
) : DisposableEffectResult {
    override fun dispose() = model.suspend()
}
