/*
 * A no-argument function that passes each invocation on to model.manage().
 */
package com.dorvaren.android.ui

import com.dorvaren.android.MarketModel

internal class ManageAction(
    private val model: MarketModel,
) : () -> Unit {
    override fun invoke() {
        model.manage()
    }
}
