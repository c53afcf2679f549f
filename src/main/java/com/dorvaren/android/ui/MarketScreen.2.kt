package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketOption

// Price list filtered by the search query, with a filter panel for the selected kind.
@Composable
private fun MarketList(model: MarketModel, text: MarketText) {
    val scroll = rememberLazyListState()
    // The panel state holds the open filter kind, and an empty string means the panel is closed.
    // It is passed down so list items can open a panel.
    val panel = remember { mutableStateOf("") }
    var filterKind by panel
    val page = model.page
    // Rows are filtered locally over their displayed texts, so a query matches the localized
    // commodity, variety, region and country names as well as the date, source and
    // "originalWeekLabel" meta field. An empty or whitespace-only query keeps every row.
    val records = remember(page, model.query) { page?.rows.orEmpty().filter { row -> val query = model.query.trim(); query.isBlank() || listOf(text.text(row.commodity), text.text(row.variety), text.region(row.region), text.country(row.country), row.date, row.source, row.meta().optString("originalWeekLabel")).any { it.contains(query, true) } } }
    LazyColumn(modifier = Modifier.fillMaxSize().testTag("market_list"), state = scroll, contentPadding = PaddingValues(bottom = 12.dp)) {
        priceListItems(model, records, text, panel, page, this)
    }
    // Paging runs only for an unfiltered, non-empty list that has more rows and no pending load,
    // error or required refresh. Appending while a search query is active would fetch pages whose
    // rows may all be filtered out.
    AutomaticPageLoading(state = scroll, model.scope, hasMore = records.isNotEmpty() && model.query.isBlank() && page?.hasMore == true && !model.loading && model.error.isEmpty() && !model.refreshRequired, onLoadMore = { model.load(append = true) })
    if (filterKind.isNotEmpty()) {
        MarketPanel(if (filterKind == "country") text.t("国家／地区", "Country / region") else text.t("筛选报价", "Filter prices"), text, close = { filterKind = "" }) {
            if (filterKind == "country") {
                var countryQuery by remember { mutableStateOf("") }
                OutlinedTextField(value = countryQuery, onValueChange = { countryQuery = it }, modifier = Modifier.fillMaxWidth().testTag("market_country_query"), label = { MarketChoiceText(text.t("搜索国家或地区", "Search a country or region"), overline = true, styledShare = false, maxLines = 1) }, singleLine = true)
                if (model.countryLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                if (model.countryError.isNotEmpty()) { Text(text.t("国家列表读取失败", "Could not load countries")); TextButton(onClick = { model.countries() }) { MarketChoiceText(text.t("重新读取", "Retry"), overline = true, styledShare = false, maxLines = 1) } }
                // The country search matches both the localized name and the raw code. Choosing a
                // country reloads from scratch and closes the panel.
                LazyColumn(Modifier.weight(1f)) { item { MarketOptionItem(value = "", selected = model.country.isEmpty(), onClick = { model.load(reset = true, country = ""); filterKind = "" }, content = { MarketChoiceText(text = text.t("全部国家／地区", "All countries / regions")) }) }; items(model.countries.filter { (text.country(it) + it).contains(countryQuery, true) }, key = { it }) { country -> MarketOptionItem(value = country, selected = country == model.country, onClick = { model.load(reset = true, country = country); filterKind = "" }, content = { MarketChoiceText(text = text.country(country)) }) } }
            } else if (model.isPig()) {
                // With breed "all", every pig filter except "basis" shows a fixed note instead of
                // options, because official monitoring keeps national scope and all breeds.
                val forceNationalBasis = model.pigFilter.breed == "all" && filterKind != "basis"
                val options = when (filterKind) {
                    "cadence" -> listOf(MarketOption("daily", text.t("日价 · 实际报价日", "Daily · observation date")), MarketOption("weekly", text.t("周均价 · 周一至周日", "Weekly mean · Mon–Sun")))
                    "basis" -> listOf(MarketOption("reference", text.t("行业参考 · 省级品种报价", "Industry reference · provincial breeds")), MarketOption("official", text.t("官方监测 · 全国未分品种", "Official · national, all breeds")))
                    "variety" -> listOf("lean", "cross", "local").map { MarketOption(it, text.breed(it)) }
                    else -> (listOf("") + text.regionCodes()).map { MarketOption(it, if (it.isEmpty()) text.t("全部省份", "All provinces") else text.region(it)) }
                }
                // Pig options are fixed lists, so their keys are unique and can serve as
                // LazyColumn keys. The "region" choice and any other unlisted kind compare against
                // "", so only the "All provinces" entry shows as selected.
                if (forceNationalBasis) { Text(text.t("官方监测保留全国、未分品种、实际周度观测口径。", "Official monitoring keeps national scope, all breeds and actual weekly observations."), style = Tokens.body) } else LazyColumn(Modifier.weight(1f)) { items(options.size, key = { options[it].key }) { index -> val option = options[index]; val current = when (filterKind) { "city" -> model.city; "variety" -> model.variety; "cadence" -> model.pigFilter.cadence; "basis" -> model.pigFilter.basisValue; else -> "" }; MarketOptionItem(value = option.label, selected = option.key == current, onClick = { model.assign(filterKind, option.key); filterKind = "" }) } }
            } else {
                if (model.choicesLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                if (model.choicesError.isNotEmpty()) { Text(text.t("筛选项读取失败", "Could not load options")); TextButton(onClick = { model.options(filterKind) }) { MarketChoiceText(text.t("重新读取", "Retry"), overline = true, styledShare = false, maxLines = 1) } }
                LazyColumn(Modifier.weight(1f)) {
                    // The "All" entry is selected when the current value for this kind is empty.
                    // Kinds other than "city" and "variety" always compare against "", so "All"
                    // shows as selected for them.
                    item { MarketOptionItem(value = "", selected = when (filterKind) { "city" -> model.city; "variety" -> model.variety; else -> "" }.isEmpty(), onClick = { model.assign(filterKind, ""); filterKind = "" }) { MarketChoiceText(text.t("全部", "All")) } }
                    items(model.choices?.groups?.get(filterKind).orEmpty(), key = { it.key }) { option -> MarketOptionItem(value = option.key, selected = when (filterKind) { "city" -> model.city; "variety" -> model.variety; else -> "" } == option.key, onClick = { model.assign(filterKind, option.key); filterKind = "" }) { Column { MarketChoiceText(option.label); if (option.key.isNotEmpty()) Text(option.key, style = Tokens.ps.copy(color = Tokens.editorialMuted)) } } }
                    // The hint appears only when the server marked this kind's option group as
                    // truncated.
                    if (model.choices?.truncated?.contains(filterKind) == true) { item { Text(text.t("候选较多，请搜索省份或地区名称。", "Many options are available; search by province or city."), style = Tokens.ps.copy(color = Tokens.editorialMuted), modifier = Modifier.padding(12.dp)) } }
                }
            }
        }
    }
}
