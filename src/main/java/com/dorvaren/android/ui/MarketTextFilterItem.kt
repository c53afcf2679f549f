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
 * Like MarketFilterItem, but the label goes through MarketText. The "cadence" kind is labelled
 * from the option key, and every other kind from its label.
 */
class MarketTextFilterItem(private val items: List<MarketOption>, private val kind: String, private val text: MarketText, private val model: MarketModel, private val panelDelegate: MutableState<FilterPanelKind?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(itemsIndexed: LazyItemScope, index: Int, composer: Composer, key1: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = key1
        // Records whether the scope changed: 4 if changed, 2 if the same. This check is skipped
        // when the caller already set these bits.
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
        val option = items[index]
        composer.startReplaceGroup(1364934672)
        // The check is an exact string match, so any other kind value falls through to text().
        val item = if (kind == "cadence") {
            text.frequency(option.key)
        } else {
            text.text(option.label)
        }
        val tag = "filter_option_${option.key}"
        composer.startReplaceGroup(-1224400529)
        // The tap action must be rebuilt when the kind changes, not only the option. The same
        // option key can act differently per kind.
        val changed = composer.changedInstance(model) or composer.changed(kind) or composer.changed(option)
        var onTap = composer.rememberedValue()
        if (changed || onTap === Composer.Empty) {
            onTap = MarketTextChoiceAction(model, kind, option, panelDelegate)
            composer.updateRememberedValue(onTap)
        }
        val value = onTap as Function0<Unit>
        composer.endReplaceGroup()
        // Always shown unselected. The selection state is not read from the model here.
        Choice(item, false, tag, value, composer, 48)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
