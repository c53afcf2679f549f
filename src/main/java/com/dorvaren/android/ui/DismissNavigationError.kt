/*
 * Callback object that forwards each invocation to the model's dismissNavigationError.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel

internal class DismissNavigationError(
    private val model: AppModel
) : () -> Unit {
    override operator fun invoke() {
        model.dismissNavigationError()
    }
}
