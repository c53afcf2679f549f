/*
 * Click handler that calls the model's switchLanguage on every invoke.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel

internal class HomeHeaderSwitchLanguage(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        model.switchLanguage()
    }
}
