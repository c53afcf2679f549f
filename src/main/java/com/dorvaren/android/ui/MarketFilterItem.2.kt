package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketOption

/**
 * Renders one row of the market filter list as a Choice. Tapping it runs a MarketChoiceAction
 * built from the option at this index.
 */
class MarketFilterItem(private val items: List<MarketOption>, private val model: MarketModel, private val kind: String, private val panelDelegate: MutableState<FilterPanelKind?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(itemsIndexed: LazyItemScope, index: Int, composer: Composer, key1: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = key1
        // The low bits of key1 show whether the caller already knows if the scope changed. If not,
        // ask the composer and record 4 (changed) or 2 (same).
        if ((key1 and 6) == 0) {
            dirty = (if (composer.changed(itemsIndexed)) 4 else 2) or key1
        }
        // Same rule for the index, stored in bits 4-5: 32 means changed, 16 means unchanged.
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
        // The index comes from the list this class was built with, so the list must not shrink
        // while the row is shown.
        val option = items[index]
        composer.startReplaceGroup(580524287)
        val label = option.label
        val tag = "filter_option_${option.key}"
        composer.startReplaceGroup(-1224400529)
        // The tap action is rebuilt only when the model, kind or option changes. Otherwise the
        // remembered instance is reused across recompositions.
        val changed = composer.changedInstance(model) or composer.changed(kind) or composer.changed(option)
        var choose = composer.rememberedValue()
        if (changed || choose === Composer.Empty) {
            choose = MarketChoiceAction(model, kind, option, panelDelegate)
            composer.updateRememberedValue(choose)
        }
        val value = choose as Function0<Unit>
        composer.endReplaceGroup()
        // Filter rows are always drawn unselected here.
        Choice(label, false, tag, value, composer, 48)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
