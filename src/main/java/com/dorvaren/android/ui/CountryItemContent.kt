package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dorvaren.android.MarketModel

/**
 * Item content for the lazy country list; it draws one Choice per country code at the given index.
 */
internal class CountryItemContent(
    private val items: List<String>,
    private val text: MarketText,
    private val model: MarketModel,
    private val panel: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty: Int
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record whether the scope and the index changed since the last composition.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(itemScope)) 4 else 2
        } else {
            dirty = changed
        }
        // Bits 0x30 hold the index's state in the same way: 32 means changed, 16 means same.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // 147 masks both params plus bit 1. The result 146 means neither changed and no forced
        // recompose, so the item can be skipped.
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val str = items[index]
            composer.startReplaceGroup(1060574614)
            val countryText = text.country(str)
            // An empty code never matches here, because Global handles the empty selection.
            val selected = model.country == str
            val tag = "country_$str"
            composer.startReplaceGroup(-1746271574)
            // The click handler is keyed on the model and the code, so a reused slot showing
            // another country rebuilds it.
            val key: Boolean = composer.changedInstance(model) or composer.changed(str)
            var rememberedValue: Any? = composer.rememberedValue()
            if (key || rememberedValue == Composer.Empty) {
                rememberedValue = CountryChoiceClick(model, str, panel)
                composer.updateRememberedValue(rememberedValue)
            }
            val closeMarketListPanel = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            Choice(countryText, selected, tag, closeMarketListPanel, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
