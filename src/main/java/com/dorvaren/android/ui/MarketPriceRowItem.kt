package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.PriceRecord

/**
 * Renders one price record as a PriceRow. Selecting it runs a MarketPriceAction for that record.
 */
class MarketPriceRowItem(private val items: List<PriceRecord>, private val text: MarketText, private val model: MarketModel) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(itemsIndexed: LazyItemScope, index: Int, composer: Composer, key1: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = key1
        if ((key1 and 6) == 0) {
            dirty = (if (composer.changed(itemsIndexed)) 4 else 2) or key1
        }
        if ((key1 and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        val priceRecord = items[index]
        composer.startReplaceGroup(-638722604)
        // This is read on every recomposition, not remembered. A change in the model's pig state
        // shows up on the next recomposition.
        val isPigs = model.isPig()
        composer.startReplaceGroup(-1633490746)
        // The select action depends only on the model and the record, so the kind and text do not
        // rebuild it.
        val changed = composer.changedInstance(model) or composer.changed(priceRecord)
        var onSelect = composer.rememberedValue()
        if (changed || onSelect === Composer.Empty) {
            onSelect = MarketPriceAction(model, priceRecord)
            composer.updateRememberedValue(onSelect)
        }
        val value = onSelect as Function0<Unit>
        composer.endReplaceGroup()
        // Passes 0 as the change flags, so PriceRow works out its own parameter changes.
        PriceRow(priceRecord, text, isPigs, value, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
