/*
 * When the effect that returned this result leaves composition, this pauses the learning model by
 * calling its suspend method.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dorvaren.android.LearningModel

internal class MemberScreenDisposer(
    private val learning: LearningModel,
) : DisposableEffectResult {
    override fun dispose() {
        learning.suspend()
    }
}
