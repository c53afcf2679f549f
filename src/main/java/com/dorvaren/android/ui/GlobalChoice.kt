package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dorvaren.android.MarketModel

/**
 * List row for the "Global" country choice; it is selected when no country is set, and clicking it
 * clears the country and closes the panel.
 */
internal class GlobalChoice(
    private val text: MarketText,
    private val model: MarketModel,
    private val panel: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed since the last composition: skip this group.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1036146286, changed, -1, "com.dorvaren.android.ui.MarketList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MarketScreen.kt:164)")
        }
        val label = text.t("\u5168\u7403", "Global")
        val selected = model.country.isEmpty()
        val tag = "country_global"
        // The click lambda is remembered and rebuilt only when the model instance changes. Panel
        // is not a key, so a different state object passed in later would keep the old one.
        composer.startReplaceGroup(-1633490746)
        val key: Boolean = composer.changedInstance(model)
        var obj: Any? = composer.rememberedValue()
        val empty: Any = Composer.Empty
        // The lambda is rebuilt either when the model changed or when no value has been stored
        // yet, for example on first composition.
        if (key || obj == empty) {
            obj = {
                model.chooseCountry("")
                panel.setMarketListPanel("")
            }
            composer.updateRememberedValue(obj)
        }
        val closeMarketListPanel = obj as Function0<Unit>
        composer.endReplaceGroup()
        Choice(label, selected, tag, closeMarketListPanel, composer, 384)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
