/*
 * Shows a note about where the data comes from, choosing between two fixed localized notes by the
 * metadata's sourceOfficial flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class SourceNoteItem(private val metadata: JSONObject, private val text: MarketText) {
    @Composable
    fun LazyItemScope.Content() {
        // optBoolean returns false when the key is missing, so such metadata gets the provincial
        // reference note.
        Text(if (metadata.optBoolean("sourceOfficial")) text.t("官方全国监测；实际周度采价日，不视为周均价。", "Official national monitoring; actual weekly observation date, not a weekly mean.") else text.t("省级行业参考价，非成交承诺；品种、原币种单位及地区独立。", "Provincial industry reference, not a transaction offer. Breed, original unit and region remain distinct."), style = Tokens.body)
    }
}
