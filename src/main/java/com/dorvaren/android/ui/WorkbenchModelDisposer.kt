/*
 * Returned from a DisposableEffect so that disposing the effect cancels the WorkbenchModel.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dorvaren.android.WorkbenchModel

internal class WorkbenchModelDisposer(
    private val model: WorkbenchModel
) : DisposableEffectResult {
    override fun dispose() = model.cancel()
}
