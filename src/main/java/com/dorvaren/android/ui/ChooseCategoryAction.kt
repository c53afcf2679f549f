/*
 * Holds a category key as a no-argument function that asks the model to select that category each
 * time it is invoked.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.MarketModel

internal class ChooseCategoryAction(
    private val model: MarketModel,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        model.chooseCategory(key)
    }
}
