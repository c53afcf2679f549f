/*
 * Builds the history part of the detail screen from model state: period selectors, a spinner while
 * loading, the chart and coverage once a page exists, and an error line with a retry button.
 * Choosing a period goes to model.detailPeriod and retry goes to model.loadDetail, each through a
 * handler object.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvaren.android.MarketModel

internal class PeriodSection(private val model: MarketModel, private val text: MarketText) {
    @Composable
    fun LazyItemScope.Content() {
        val period = model.detailPeriod
        Periods(period, text, DetailPeriodHandler(model))
        // Loading, page and error are checked independently, so the spinner, an earlier page and
        // the error can all appear at once.
        if (model.detailLoading) {
            CircularProgressIndicator(Modifier.size(24.dp))
        }
        val p = model.detailPage
        if (p != null) {
            PriceChart(p, text)
            Coverage(p, text)
        }
        if (model.detailError.isNotEmpty()) {
            Text(text.t("走势读取失败", "Could not load history"))
            TextButton(onClick = LoadDetailHandler(model), content = { RetryContent(text).run { Content() } })
        }
    }
}
