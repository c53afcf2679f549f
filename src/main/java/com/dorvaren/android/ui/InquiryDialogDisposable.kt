/*
 * Calls cancel on the inquiry model whenever Compose disposes the effect that returned this
 * result.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dorvaren.android.InquiryComposeModel

internal class InquiryDialogDisposable(
    private val model: InquiryComposeModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.cancel()
    }
}
