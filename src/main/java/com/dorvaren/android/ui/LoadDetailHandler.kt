/*
 * Adapts a no-argument click callback into a call that reloads the model's detail.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.MarketModel

internal class LoadDetailHandler(private val model: MarketModel) : () -> Unit {
    override fun invoke() {
        model.loadDetail()
    }
}
