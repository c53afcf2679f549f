package com.dorvaren.android.ui

import com.dorvaren.android.AppModel

/**
 * Zero-argument callable so it can be passed straight as a click handler.
 */
internal class SwitchLanguageAction(private val model: AppModel) : () -> Unit {
    override fun invoke() { model.switchLanguage() }
}
