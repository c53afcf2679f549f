package com.dorvaren.android.ui

import com.dorvaren.android.AppModel

/**
 * Delegates language switching entirely to AppModel, with no local state.
 */
private class SwitchLanguageAction(
    private val appModel: AppModel,
) {
    operator fun invoke() {
        appModel.switchLanguage()
    }
}
