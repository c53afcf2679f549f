package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.PriceRecord

@Composable
private fun MarketDetail(model: MarketModel, record: PriceRecord, text: MarketText) {
    val clipboard = LocalClipboardManager.current
    // Keyed on record, so opening a different record resets the copied flag instead of carrying it
    // over.
    val copied = remember(record) { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().testTag("market_detail"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = model::closeDetail,
                modifier = Modifier.heightIn(min = 48.dp).testTag("market_back"),
            ) {
                Text(text.t("返回", "Back"))
            }
            Text(
                text.t("报价与来源", "Observation & source"),
                modifier = Modifier.weight(1f),
                style = Tokens.title,
            )
        }
        // weight(1f) lets the list take the height left under the header row and scroll within it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            marketDetailList(record, text, model, clipboard, copied)
        }
    }
}

/**
 * Adds the detail items in a fixed order: header, actions, summary, metadata fields, the isPig
 * section when set, then copy.
 */
private fun LazyListScope.marketDetailList(
    record: PriceRecord,
    text: MarketText,
    model: MarketModel,
    clipboard: ClipboardManager,
    copied: MutableState<Boolean>,
) {
    item { marketDetailHeader(text, record, model) }
    item { marketDetailActions(model, text) }
    item { marketDetailSummary(record, text) }
    // Read once here and shared by every field row and the isPig section.
    val meta = record.meta()
    val fields =
        listOf(
            "city" to text.t("城市", "City"),
            "district" to text.t("区县", "District"),
            "market" to text.t("市场", "Market"),
            "basis" to text.t("价格口径", "Price basis"),
            "weight" to text.t("重量口径", "Weight basis"),
            "side" to text.t("买卖方向", "Quote side"),
            "priceType" to text.t("价格类型", "Price type"),
            "tax" to text.t("含税", "Tax included"),
            "freight" to text.t("含运费", "Freight included"),
            "published" to text.t("发布时间", "Published"),
            "fetchedAt" to text.t("收录时间", "Fetched"),
            "notes" to text.t("口径说明", "Source notes"),
        )
    // Only fields with a non-blank value get a row, so a record with no metadata shows just the
    // header, actions, summary and copy items, in the order of this list.
    fields.forEach { (key, label) ->
        // optString yields the literal "null" for JSON nulls; treat it as missing
        val value = meta.optString(key).takeIf { it != "null" }.orEmpty()
        if (value.isNotBlank()) item { marketDetailField(label, value) }
    }
    // Gated on the model rather than on the record, so whether this section shows depends on the
    // model's state.
    if (model.isPig) item { marketDetailPig(meta, text) }
    // The copy item gets the shared copied state because it lives in the list and has no state of
    // its own.
    item { marketDetailCopy(record, clipboard, copied, text) }
}

@Composable
private fun SelectionContainerCompat(value: String) {
    androidx.compose.foundation.text.selection.SelectionContainer {
        Text(value, style = Tokens.body)
    }
}
