/*
 * Click action for one country row: it selects its stored code on the model, then hands an empty
 * value to the panel state.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState
import com.dorvaren.android.MarketModel

internal class CountryChoiceClick(
    private val model: MarketModel,
    private val code: String,
    private val panel: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        model.chooseCountry(code)
        panel.setMarketListPanel("")
    }
}
