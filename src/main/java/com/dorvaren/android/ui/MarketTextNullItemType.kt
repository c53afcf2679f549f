/*
 * Content-type function for market options that returns null for every option given.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.MarketOption

object MarketTextNullItemType : Function1<MarketOption, Nothing?> {
    override operator fun invoke(it: MarketOption): Nothing? {
        return null
    }
}
