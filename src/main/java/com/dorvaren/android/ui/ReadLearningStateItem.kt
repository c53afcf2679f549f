/*
 * Lazy-list item like LearningStateItem, but its retry runs model.read() through
 * ReadLearningAction instead of model.load().
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dorvaren.android.LearningModel

internal class ReadLearningStateItem(
    private val model: LearningModel,
    private val zh: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LearningState(model, zh, onRetry = ReadLearningAction(model))
    }
}
