package com.dorvaren.android.ui

import com.dorvaren.android.AppModel

/**
 * Delegates language switching entirely to AppModel, with no local state; a zero-argument callable,
 * so it can be passed straight as a click handler.
 */
internal class SwitchLanguageAction(
    private val appModel: AppModel,
) : () -> Unit {
    override operator fun invoke() {
        appModel.switchLanguage()
    }
}
