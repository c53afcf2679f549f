/*
 * Works like FilterOptionClick, but passes the option's label to chooseFilter along with its key,
 * then hands an empty value to the panel state.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketOption

internal class FilterOptionPick(
    private val model: MarketModel,
    private val kind: String,
    private val option: MarketOption,
    private val panel: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        model.chooseFilter(kind, option.key, option.label)
        panel.setMarketListPanel("")
    }
}
