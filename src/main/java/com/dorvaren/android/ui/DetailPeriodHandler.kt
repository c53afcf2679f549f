/*
 * Adapts a period-selection callback so each chosen period string is forwarded to the model.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.MarketModel

internal class DetailPeriodHandler(private val model: MarketModel) : (String) -> Unit {
    override fun invoke(period: String) {
        model.detailPeriod(period)
    }
}
