/*
 * When its composition effect is disposed, cancels the discussion model, but only while the model
 * reports itself busy.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.dorvaren.android.DiscussionModel

internal class ModelDisposeEffect(
    private val model: DiscussionModel,
) : DisposableEffectResult {
    override fun dispose() {
        if (model.busy) model.cancel()
    }
}
