package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.PriceRecord
import java.util.Locale

@Composable
private fun marketText(english: Boolean): MarketText {
    val context = LocalContext.current
    return remember(context, english) { MarketText(context, english) }
}

/**
 * A conflicting record, a missing delta and an exact zero all use the neutral text colour, so the
 * sign of the delta only colours rows that agree.
 */
private fun changeColor(row: PriceRecord) = when {
    row.conflict || row.delta == null || row.delta == 0.0 -> Tokens.text
    row.delta > 0.0 -> Tokens.button
    else -> Color(0xFF087F42)
}

/**
 * Locale.ROOT keeps the decimal point fixed whatever the device locale; for example 1.5 with
 * percent gives "+1.50%" and null gives "—".
 */
private fun change(value: Double?, percent: Boolean = false) = value?.let {
    "%s%.2f%s".format(Locale.ROOT, if (it > 0) "+" else "", it, if (percent) "%" else "")
} ?: "—"

internal fun price(value: Double) = "%.2f".format(Locale.ROOT, value)

@Composable
fun Markets(model: MarketModel) {
    val text = marketText(model.language == "en")
    val saveableStateHolder = rememberSaveableStateHolder()
    val selected = model.selected
    // Back closes the detail only while one is open; otherwise the system handles it.
    BackHandler(selected != null) { model.closeDetail() }
    if (selected != null) {
        MarketDetail(model, selected, text)
    } else {
        // Keying saved list state by the model scope keeps each scope's scroll and inputs
        // separate, so they survive opening and closing a detail.
        saveableStateHolder.SaveableStateProvider(model.scope) { MarketList(model, text) }
    }
    if (model.showSubscriptions) Subscriptions(model, text)
}

// Young birds priced per head in CNY are labelled per bird or per piece instead.
internal fun unitKey(currency: String, unit: String, commodity: String) =
    "$currency/${if (currency == "CNY" && unit == "head") {
        when (commodity) {
            "Layer chicks", "Broiler chicks" -> "each"
            "Ducklings" -> "bird"
            else -> unit
        }
    } else unit}"
