/*
 * Lazy-list item that shows LearningState, with its retry calling model.load() without the more
 * flag that LoadMoreItem passes.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dorvaren.android.LearningModel

internal class LearningStateItem(
    private val model: LearningModel,
    private val zh: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LearningState(model, zh, onRetry = { model.load() })
    }
}
