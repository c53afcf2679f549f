package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dorvaren.android.LearningModel

/**
 * Suspends learning when the effect leaves composition.
 */
private class MemberScreenDisposer(
    private val learning: LearningModel,
) : DisposableEffectResult {
    override fun dispose() {
        learning.suspend()
    }
}
