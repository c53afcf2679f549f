/*
 * Renders the market price screen in Compose. MarketScreen shows either the detail of
 * model.selected or the price list, and can lay the subscriptions panel over either one. The list
 * is a single LazyColumn with keyed items in a fixed order: header, channels, an optional category
 * grid, filters, chart, table header, price rows and status. Search filters only the rows already
 * loaded, while an automatic loader appends further pages. One MutableState<String> names the open
 * filter panel and is shared by the header, the filters and the panel dialog; an empty string
 * means no panel is open. The chart maps each observation's date to x and its value to y, and the
 * detail view lists the record's metadata with a copy action for its source link.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorvaren.android.MarketModel
import com.dorvaren.android.data.MarketCatalog
import com.dorvaren.android.data.MarketCategory
import com.dorvaren.android.data.MarketFilter
import com.dorvaren.android.data.MarketOption
import com.dorvaren.android.data.PricePage
import com.dorvaren.android.data.PricePoint
import com.dorvaren.android.data.PriceRecord
import com.dorvaren.android.data.chartSegments
import java.time.LocalDate
import java.util.Locale
import kotlin.collections.zipWithNext
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import org.json.JSONObject

/**
 * Keyed on context and language, so a new MarketText is built only when either changes, not on
 * every recomposition.
 */
@Composable
private fun marketText(english: Boolean): MarketText {
    val context = LocalContext.current
    return remember(context, english) { MarketText(context, english) }
}

/**
 * Neutral text colour when the row is conflicted or its delta is null or exactly zero.
 * Tokens.button marks a rise and the fixed green marks a fall, so a delta of -1.2 is drawn green.
 */
private fun changeColor(row: PriceRecord) = when {
    row.conflict || row.delta == null || row.delta == 0.0 -> Tokens.text
    row.delta > 0.0 -> Tokens.button
    else -> Color(0xFF087F42)
}

/**
 * Formats with Locale.ROOT so the decimal separator is always a dot. Positive values get an
 * explicit plus sign; negative values keep the minus sign from format. 1.234 with percent gives
 * "+1.23%", -0.5 gives "-0.50", 0.0 gives "0.00", and null gives an em dash.
 */
private fun change(value: Double?, percent: Boolean = false) = value?.let {
    "%s%.2f%s".format(Locale.ROOT, if (it > 0) "+" else "", it, if (percent) "%" else "")
} ?: "—"

/**
 * Two decimals in Locale.ROOT, so 3.5 becomes "3.50" whatever the device locale.
 */
internal fun price(value: Double) = "%.2f".format(Locale.ROOT, value)

/**
 * BackHandler is enabled only while a detail is open, so system back closes the detail instead of
 * leaving the screen. The list sits inside a SaveableStateProvider keyed by model.scope. Its
 * saveable state, such as the lazy list's scroll position, therefore survives a trip to the detail
 * view, and each scope keeps its own copy. The subscriptions panel is drawn after both branches,
 * so it sits on top of whichever view is showing.
 */
@Composable
fun MarketScreen(model: MarketModel) {
    val text = marketText(model.language == "en")
    val saveableStateHolder = rememberSaveableStateHolder()
    val selected = model.selected
    BackHandler(selected != null) { model.closeDetail() }
    if (selected != null) {
        MarketDetail(model, selected, text)
    } else {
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

// Price list filtered by the search query, with a filter panel for the selected kind.
@Composable
private fun MarketList(model: MarketModel, text: MarketText) {
    // rememberLazyListState is saveable, so the SaveableStateProvider in MarketScreen restores
    // this scroll position when the list returns from detail.
    val scroll = rememberLazyListState()
    // Holds the kind of the open panel: "country", a pig kind ("cadence", "basis", "variety" or a
    // region kind), or a group key of model.choices. "" means closed. The state object itself is
    // passed down so child composables can open a panel by writing it.
    val panel = remember { mutableStateOf("") }
    var filterKind by panel
    val page = model.page
    // Recomputed only when the page or the query changes. The query is trimmed; a blank query
    // keeps every loaded row. Otherwise a row stays if any of these contains the query, ignoring
    // case: localized commodity, variety, region or country, the raw date, the source, or the
    // metadata field originalWeekLabel. For example, " hog " matches a row whose localized
    // commodity contains "Hog". Rows not yet loaded are never searched.
    val records = remember(page, model.query) { page?.rows.orEmpty().filter { row -> val query = model.query.trim(); query.isBlank() || listOf(text.text(row.commodity), text.text(row.variety), text.region(row.region), text.country(row.country), row.date, row.source, row.meta().optString("originalWeekLabel")).any { it.contains(query, true) } } }
    // The bottom padding keeps the status item clear of the screen edge; all items come from
    // marketListContent.
    LazyColumn(modifier = Modifier.fillMaxSize().testTag("market_list"), state = scroll, contentPadding = PaddingValues(bottom = 12.dp)) {
        marketListContent(model, records, text, panel, page, this)
    }
    // Appending is allowed only when every condition holds: rows are showing, no search is active,
    // the page reports more, nothing is loading, there is no error and no refresh is required. If
    // any one fails, no append is requested, even when the list is scrolled to the end.
    AutomaticPageLoading(list = scroll, model.scope, canLoadMore = records.isNotEmpty() && model.query.isBlank() && page?.hasMore == true && !model.loading && model.error.isEmpty() && !model.refreshRequired, load = { model.load(append = true) })
    // The panel dialog exists only while a kind is set. Both of its close actions reset the kind
    // to "", which also removes the dialog's remembered state.
    if (filterKind.isNotEmpty()) {
        MarketPanel(if (filterKind == "country") text.t("国家／地区", "Country / region") else text.t("筛选报价", "Filter prices"), text, close = { filterKind = "" }) {
            // The country panel shows a spinner while loading, or an error with a retry that calls
            // loadCountries again, above the filtered list.
            if (filterKind == "country") {
                // Remembered inside the panel, so the search text is dropped each time the panel
                // closes.
                var countryQuery by remember { mutableStateOf("") }
                OutlinedTextField(value = countryQuery, onValueChange = { countryQuery = it }, modifier = Modifier.fillMaxWidth().testTag("market_country_query"), label = { MarketChoiceText(text.t("搜索国家或地区", "Search a country or region"), overline = true, styledShare = false, maxLines = 1) }, singleLine = true)
                if (model.countryLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                if (model.countryError.isNotEmpty()) { Text(text.t("国家列表读取失败", "Could not load countries")); TextButton(onClick = { model.loadCountries() }) { MarketRetryLabelFirst(text)(this) } }
                // Matches against the localized name joined with the raw code, so typing either
                // the name or the code finds a country.
                val countries = model.countries.filter { (text.country(it) + it).contains(countryQuery, true) }
                // A "global" choice comes first, then one item per country keyed by its code.
                // LazyColumn requires distinct keys, so model.countries must not repeat a code.
                LazyColumn(Modifier.weight(1f)) { item { GlobalChoice(text, model, panel)(this) }; items(countries.size, key = { countries[it] }) { CountryItemContent(countries, text, model, panel)(this, it) } }
            } else if (model.isPig) {
                // If the breed filter is "all", every pig panel except "basis" is replaced by a
                // note that official monitoring stays national and unsplit by breed. For example,
                // breed "all" with the "cadence" panel shows only the note.
                val forceNationalBasis = model.pigFilter.breed == "all" && filterKind != "basis"
                // The fallback branch covers any other kind. It lists an empty key first, meaning
                // all provinces, followed by every code from text.regionCodes().
                val options = when (filterKind) {
                    "cadence" -> listOf(MarketOption("daily", text.t("日价 · 实际报价日", "Daily · observation date")), MarketOption("weekly", text.t("周均价 · 周一至周日", "Weekly mean · Mon–Sun")))
                    "basis" -> listOf(MarketOption("reference", text.t("行业参考 · 省级品种报价", "Industry reference · provincial breeds")), MarketOption("official", text.t("官方监测 · 全国未分品种", "Official · national, all breeds")))
                    "variety" -> listOf("lean", "cross", "local").map { MarketOption(it, text.breed(it)) }
                    else -> (listOf("") + text.regionCodes()).map { MarketOption(it, if (it.isEmpty()) text.t("全部省份", "All provinces") else text.region(it)) }
                }
                // Pig options are fixed lists, so their keys are unique and can serve as
                // LazyColumn keys.
                if (forceNationalBasis) { Text(text.t("官方监测保留全国、未分品种、实际周度观测口径。", "Official monitoring keeps national scope, all breeds and actual weekly observations."), style = Tokens.body) } else LazyColumn(Modifier.weight(1f)) { items(options.size, key = { options[it].key }) { MarketFilterItem(options, model, filterKind, panel)(this, it) } }
            } else {
                // Non-pig options come from the group of model.choices named by filterKind; the
                // retry reloads just that group through model.options(filterKind).
                if (model.choicesLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                if (model.choicesError.isNotEmpty()) { Text(text.t("筛选项读取失败", "Could not load options")); TextButton(onClick = { model.options(filterKind) }) { MarketRetryLabelSecond(text)(this) } }
                LazyColumn(Modifier.weight(1f)) {
                    // The "all" choice comes first, then the group's options keyed by option key.
                    // A notice is appended only when the choices mark this group as truncated.
                    item { AllFilterChoice(filterKind, text, model, panel)(this) }
                    val options = model.choices?.groups?.get(filterKind).orEmpty()
                    items(options.size, key = { options[it].key }) { MarketTextFilterItem(options, filterKind, text, model, panel)(this, it) }
                    if (model.choices?.truncated?.contains(filterKind) == true) item { MoreOptionsNotice(text)(this) }
                }
            }
        }
    }
}

/**
 * Reads the name of the open panel; "" means none.
 */
private fun marketListSelected(state: MutableState<String>): String = state.value

/**
 * Child composables open a panel by writing its kind here; writing "" closes it.
 */
internal fun MutableState<String>.setMarketListPanel(value: String) { this.value = value }

/**
 * Emits the list items in a fixed order. Every item except the price rows has a constant string
 * key, so LazyColumn keeps item identity and scroll position across recompositions.
 */
private fun marketListContent(
    model: MarketModel,
    list: List<PriceRecord>,
    text: MarketText,
    state: MutableState<String>,
    page: PricePage?,
    lazyColumn: LazyListScope
) {
    lazyColumn.item(key = "header") {
        MarketListHeader(text, model, state)
    }
    lazyColumn.item(key = "channels") {
        MarketListChannels(model, text)
    }
    // The category grid appears only on the "all" channel. Tapping a tile calls chooseCategory,
    // and the extra manage tile runs ManageAction instead.
    if (model.category == "all") {
        lazyColumn.item(key = "grid") {
            MarketGrid(text, model::chooseCategory, ManageAction(model))
        }
    }
    lazyColumn.item(key = "filters") {
        MarketListFilters(text, model, state)(this)
    }
    lazyColumn.item(key = "chart") {
        MarketChartItem(model, text, page)(this)
    }
    // The column titles appear only when at least one row survives the search filter.
    if (!list.isEmpty()) {
        lazyColumn.item(key = "tableHeader") {
            MarketListTableHeader(text)
        }
    }
    // Rows are keyed by PriceRecord.key. A key repeated across rows, or equal to one of the fixed
    // keys such as "header" or "status", would break LazyColumn's requirement of unique keys.
    lazyColumn.items(list.size, key = { list[it].key }) { MarketPriceRowItem(list, text, model)(this, it) }
    // The status item is always emitted last, so the spinner, the error or the empty message shows
    // below the rows even when there are none.
    lazyColumn.item(key = "status") {
        MarketListStatus(model, text, list, page)
    }
}

// Title with the country choice, and the search field that filters the loaded rows.
@Composable
private fun MarketListHeader(text: MarketText, model: MarketModel, state: MutableState<String>) {
    // The title takes the remaining width, which pushes the country button to the end of the row.
    Column(Modifier.padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text.t("市场报价", "Market prices"), Modifier.weight(1f), style = Tokens.title)
            // Opening the panel and calling loadCountries happen together: the first shows the
            // dialog and the second fills it.
            TextButton({ state.setMarketListPanel("country"); model.loadCountries() }, Modifier.testTag("market_country")) { Text(text.country(model.country)) }
        }
        // Writing model.query directly changes the key of the records remember in MarketList, so
        // rows are re-filtered on each keystroke.
        OutlinedTextField(model.query, { model.query = it }, Modifier.fillMaxWidth().testTag("market_query"), label = { Text(text.t("搜索报价", "Search prices")) }, singleLine = true)
    }
}

// Channels: "all" first, then each subscribed category.
@Composable
private fun MarketListChannels(model: MarketModel, text: MarketText) {
    // "all" is removed here because it is always drawn first as its own fixed button; without this
    // it would appear twice.
    val keys = model.subscriptions.filter { it != "all" }
    LazyRow(Modifier.fillMaxWidth()) {
        item { TextButton(ChooseCategoryAction(model, "all"), Modifier.heightIn(min = 48.dp).testTag("market_channel_all")) { with(AllCategoryLabel(text, model)) { Label() } } }
        items(keys.size, key = { keys[it] }) { MarketChannelItem(keys, model, text).Item(this, it) }
    }
}

// Column titles over the rows, weighted like the wide PriceRow layout.
@Composable
private fun MarketListTableHeader(text: MarketText) {
    // The weights 1.5, 1.1 and 1 match the three columns of PriceRow's wide layout, so the titles
    // line up with the row cells. Change both together.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text.t("品种／地区", "Product / area"), Modifier.weight(1.5f), style = Tokens.metadata)
        Text(text.t("价格", "Price"), Modifier.weight(1.1f), style = Tokens.metadata, textAlign = TextAlign.End)
        Text(text.t("涨跌", "Change"), Modifier.weight(1f), style = Tokens.metadata, textAlign = TextAlign.End)
    }
}

// Under the rows: a spinner while loading, the failure with a retry, or the empty result.
@Composable
private fun MarketListStatus(model: MarketModel, text: MarketText, list: List<PriceRecord>, page: PricePage?) {
    // Loading takes precedence over an error, and an error over the empty message. "No prices"
    // appears only once a page exists, so it also covers a search that matches nothing.
    Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (model.loading) CircularProgressIndicator(Modifier.size(24.dp))
        else if (model.error.isNotEmpty()) { Text(text.t("报价读取失败", "Could not load prices"), style = Tokens.body); TextButton(model::retry, Modifier.testTag("market_retry")) { with(RetryContent(text)) { Content() } } }
        else if (page != null && list.isEmpty()) Text(text.t("暂无报价", "No prices"), style = Tokens.body)
    }
}

// A filter button's text: the filter's name over its current value.
@Composable
internal fun MarketFilterLabel(title: String, value: String) {
    // The value is limited to one line so a long selection cannot grow the filter button.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = Tokens.metadata)
        Text(value, style = Tokens.body, maxLines = 1)
    }
}

// The text of a panel choice; an overline is set in the small caption style.
@Composable
private fun MarketChoiceText(text: String, overline: Boolean, styledShare: Boolean, maxLines: Int) =
    Text(text, maxLines = maxLines, style = if (overline) Tokens.metadata else Tokens.body)

/**
 * The colour used for the labels of the category grid.
 */
private val Foreground = Tokens.text

/**
 * Shows the home categories followed by an extra "manage" entry, laid out in rows of equal-width
 * tiles.
 */
@Composable
internal fun MarketGrid(
    text: MarketText,
    choose: (String) -> Unit,
    manage: () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().testTag("market_grid").padding(8.dp)) {
        // Two to five columns, fewer when the width is small or the font scale is large
        val columns = (maxWidth / (64.dp * LocalDensity.current.fontScale)).toInt().coerceIn(2, 5)
        // The "manage" key is special in the click handler below: it calls manage rather than
        // choose.
        val entries = MarketCatalog.home + MarketCategory("manage", "全部／订阅", "All / subscribe")
        Column {
            entries.chunked(columns).forEach { rowItems ->
                Row(Modifier.fillMaxWidth()) {
                    // Each click lambda is remembered against the item and both callbacks, so the
                    // same instance is reused while they stay equal.
                    rowItems.forEach { item ->
                        val select = remember(item, choose, manage) {
                            {
                                if (item.key == "manage") manage() else choose(item.key)
                            }
                        }
                        TextButton(select, Modifier.weight(1f).heightIn(min = 72.dp).testTag("market_entry_${item.key}")) {
                            MarketGridEntry(item, text)
                        }
                    }
                    // Pads a short last row with weighted spacers so its tiles keep the same width
                    // as full rows. With 7 entries and 5 columns, the second row gets 2 tiles and
                    // 3 spacers.
                    repeat(columns - rowItems.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun MarketGridEntry(
    item: MarketCategory,
    text: MarketText,
) {
    // The Column carries the localized label as contentDescription, so the icon below passes null
    // to avoid a second announcement.
    Column(
        Modifier
            .semantics { contentDescription = item.label(text.en) }
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // An icon is drawn only for keys that have an entry in marketIcons; other tiles show just
        // the label.
        marketIcons[item.key]?.let { Image(painterResource(it), null, Modifier.size(32.dp)) }
        Text(
            item.label(text.en),
            color = Foreground,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
internal fun Periods(selected: String, text: MarketText, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // In Chinese, labels come from a fixed map through getValue. It throws for any period
        // other than "1m", "1y", "5y" or "10y", so MarketFilter.periods must stay within those
        // four. The selected period is marked only by colour.
        for (period in MarketFilter.periods) {
            TextButton(onClick = { onSelect(period) }, modifier = Modifier.heightIn(min = 48.dp).testTag("period_$period")) {
                Text(
                    text = if (text.en) period else mapOf("1m" to "1月", "1y" to "1年", "5y" to "5年", "10y" to "10年").getValue(period),
                    color = if (selected == period) Tokens.button else Tokens.secondary
                )
            }
        }
    }
}

/**
 * Price history chart with its title, latest value and date; tapping the chart selects the
 * observation whose date is nearest to the tapped position.
 */
@Composable
internal fun PriceChart(page: PricePage, text: MarketText) {
    val points = page.points
    // The selection is reset to the latest point whenever the page changes. For an empty page it
    // is -1, but the early return below means it is never used then.
    var selected by remember(page) { mutableIntStateOf(points.lastIndex) }
    if (points.isEmpty()) {
        Text(
            text.t("此范围暂无单一序列观测", "No single-series observations in this range"),
            modifier = Modifier.testTag("chart_empty"),
            style = Tokens.body
        )
        return
    }
    // Falls back to the last point if the remembered index no longer fits the points.
    val point = points.getOrNull(selected) ?: points.last()
    Column(Modifier.testTag("market_chart"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // optString returns "" for a missing field and the literal "null" for a JSON null, so both
        // are dropped. The breed codes lean, cross, local and all are localized through
        // text.breed. The parts are then translated, de-duplicated and joined with " · ".
        val identity = page.identity?.let { JSONObject(it) }
        Text(
            listOf(
                identity?.optString("commodity"),
                identity?.optString("variety")?.let {
                    if (it in listOf("lean", "cross", "local", "all")) text.breed(it) else it
                },
                identity?.optString("region")?.let(text::region)
            ).filterNotNull().filter { it.isNotBlank() && it != "null" }.map(text::text)
                .distinct().joinToString(" · "),
            modifier = Modifier.testTag("market_chart_title"), style = Tokens.body
        )
        // Without a currency in the identity, the unit defaults to "CNY/kg".
        val unit = if (identity?.has("currency") == true) unitKey(
            identity.optString("currency"),
            identity.optString("unit"),
            identity.optString("commodity")
        ) else "CNY/kg"
        Text("${price(point.value)} ${text.text(unit)}", fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp)
        Text(text.date(point, page.frequency), style = Tokens.body)
        // The value range has a floor of 0.01, so a flat series never divides by zero. If every
        // value is 20.0, every point is drawn at the bottom margin.
        val low = points.minOf { it.value }
        val high = points.maxOf { it.value }; val range = (high - low).coerceAtLeast(0.01)
        // page.from and page.asOf must be ISO dates, or LocalDate.parse throws. The day span has a
        // floor of 1, so a range of a single day still maps to the full width.
        val start = LocalDate.parse(page.from).toEpochDay()
        val span = (LocalDate.parse(page.asOf).toEpochDay() - start).coerceAtLeast(1)
        // Segments are computed once per page. drawPriceChart joins points only within a segment,
        // so no line is drawn from one segment to the next.
        val segments = remember(page) { chartSegments(points, page.frequency) }
        Row(Modifier.fillMaxWidth()) {
            // The high value is placed at the top and the low value at the bottom, matching the y
            // scale of the canvas.
            Column(Modifier.height(120.dp), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                Text(price(high), style = Tokens.metadata); Text(price(low), style = Tokens.metadata)
            }
            Canvas(
                Modifier.weight(1f).height(120.dp).padding(4.dp)
                    .semantics {
                        contentDescription = text.t(
                            "真实走势，缺失不补；点击选择观测",
                            "Actual history; gaps remain empty. Tap an observation"
                        )
                    }
                    .pointerInput(page) {
                        // Converts the tap's x position into a day, then picks the point with the
                        // nearest date; on a tie the first match wins. For example, with span 30,
                        // width 300px and a tap at x=150, the day is start+15. Points at days 14
                        // and 17 then select day 14. pointerInput is keyed on page, so the handler
                        // restarts with new data.
                        detectTapGestures { offset ->
                            val targetDay = start + (offset.x / size.width * span)
                            selected =
                                points.indices.minByOrNull { abs(LocalDate.parse(points[it].date).toEpochDay() - targetDay) }
                                    ?: points.lastIndex
                        }
                    }
            ) { drawPriceChart(segments, point, start, span, low, range, this) }
        }
        // Shows the raw first and last dates under the chart, at its two ends.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) { Text(page.from, style = Tokens.metadata); Spacer(Modifier.weight(1f)); Text(page.asOf, style = Tokens.metadata) }
    }
}

/**
 * Reads the current value of an index state.
 */
private fun readChartIndex(state: MutableIntState) = state.intValue

// Maps a price point to canvas coordinates: x by date within the span, y by value with a 2px margin.
private fun priceChartOffset(
    minimum: Long,
    selected: Long,
    draw: DrawScope,
    minimumValue: Double,
    selectedValue: Double,
    point: PricePoint,
): Offset {
    // x is the date's offset in days from minimum, divided by the day span in selected, times the
    // width. y inverts the value's share of selectedValue between a 2px top and bottom margin. For
    // example, width 300, span 30 and day 15 give x=150. Height 120, low 10, range 5 and value
    // 12.5 give y = 118 - 0.5 * 116 = 60.
    val width = draw.size.width.toDouble()
    val height = draw.size.height.toDouble()
    return Offset(
        ((LocalDate.parse(point.date).toEpochDay() - minimum) / selected.toDouble() * width).toFloat(),
        (height - 2 - ((point.value - minimumValue) / selectedValue) * (height - 4)).toFloat(),
    )
}

/**
 * Draws in a fixed order: grid, segments, then the active point. The larger brand-coloured dot for
 * the active point is drawn last, so it sits on top of its segment.
 */
private fun drawPriceChart(
    series: List<List<PricePoint>>,
    active: PricePoint,
    minimum: Long,
    selected: Long,
    minimumValue: Double,
    selectedValue: Double,
    draw: DrawScope,
) {
    // Draws three grid lines, at the top, middle and bottom (index * height / 2 for index 0, 1 and
    // 2).
    repeat(3) { index ->
        val y = draw.size.height * index / 2
        draw.drawLine(
            color = Tokens.divider,
            start = Offset(0f, y),
            end = Offset(draw.size.width, y),
            strokeWidth = 1f,
        )
    }
    // Each segment is drawn as lines between consecutive points, plus a dot at every point. A
    // segment with one point therefore shows only a dot.
    series.forEach { values ->
        values.zipWithNext().forEach { (first, second) ->
            draw.drawLine(
                color = Tokens.text,
                start = priceChartOffset(minimum, selected, draw, minimumValue, selectedValue, first),
                end = priceChartOffset(minimum, selected, draw, minimumValue, selectedValue, second),
                strokeWidth = with(draw) { 1.5.dp.toPx() },
            )
        }
        values.forEach { point ->
            draw.drawCircle(
                color = Tokens.text,
                radius = with(draw) { 2.dp.toPx() },
                center = priceChartOffset(minimum, selected, draw, minimumValue, selectedValue, point),
            )
        }
    }
    draw.drawCircle(
        color = Tokens.brand,
        radius = with(draw) { 4.dp.toPx() },
        center = priceChartOffset(minimum, selected, draw, minimumValue, selectedValue, active),
    )
}

/**
 * page.coverage must be valid JSON, or the JSONObject constructor throws.
 */
@Composable
internal fun Coverage(page: PricePage, text: MarketText) {
    val coverage = JSONObject(page.coverage)
    Text(
        when (page.frequency) {
            "reported-week" -> text.t(
                "按发布日定位，保留原年周；来源周历未定义，仅显示原始点，历史完整性未核验。",
                "Publication coordinates; original report year/week preserved. Source week calendar undefined; points only, completeness unaudited.",
            )
            "reported-period" -> text.t(
                "保留原报告起止日期，按期末定位；缺失不补，历史完整性未核验。",
                "Original report boundaries; positioned at period end. Gaps stay empty; completeness unaudited.",
            )
            else -> if (coverage.optBoolean("audited")) {
                // optInt gives 0 for absent counts, and a missing array counts as 0. Observed 48,
                // expected 52 and a four-element missingPeriods array give "Observed 48/52
                // periods; 4 missing."
                val observed = coverage.optInt("observedPeriods")
                val expected = coverage.optInt("expectedPeriods")
                val missing = coverage.optJSONArray("missingPeriods")?.length() ?: 0
                text.t(
                    "已收录 $observed/$expected 个周期；缺 $missing 个周期。",
                    "Observed $observed/$expected periods; $missing missing.",
                )
            } else {
                text.t("按来源原始频率显示，缺失区间留空；不推定历史完整。", "Native source frequency; gaps remain empty. Complete history is not assumed.")
            }
        },
        style = Tokens.metadata,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    // The note on conflicting reports is shown only when the page lists conflicts.
    if (page.conflicts.isNotEmpty()) Text(
        text.t(
            "同日冲突记录在曲线留空，原记录保留在列表。",
            "Conflicting same-day reports are omitted from the chart and preserved in the list.",
        ),
        style = Tokens.metadata,
    )
}

/**
 * The Back button and the title stay fixed while the weighted LazyColumn below them scrolls.
 */
@Composable
private fun MarketDetail(model: MarketModel, record: PriceRecord, text: MarketText) {
    val clipboard = LocalClipboardManager.current
    // Remembered per record, so the "copied" label resets when another record is opened.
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
 * Lists the title, the period section and the meta info first. These are followed by the metadata
 * fields that have a value, an optional pig source note, and the copy button last.
 */
private fun LazyListScope.marketDetailList(
    record: PriceRecord,
    text: MarketText,
    model: MarketModel,
    clipboard: ClipboardManager,
    copied: MutableState<Boolean>,
) {
    item { with(MarketDetailTitle(text, record, model)) { Content() } }
    item { with(PeriodSection(model, text)) { Content() } }
    item { with(MarketDetailMetaInfo(text, record)) { Content() } }
    val meta = record.meta()
    // Pairs of metadata keys and labels; their order is the order the lines appear in.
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
    fields.forEach { (key, label) ->
        // optString yields the literal "null" for JSON nulls; treat it as missing
        val value = meta.optString(key).takeIf { it != "null" }.orEmpty()
        if (value.isNotBlank()) item { with(LabelValueLine(label, text, value)) { Content() } }
    }
    // The source note item is added only on pig pages.
    if (model.isPig) item { with(SourceNoteItem(meta, text)) { Content() } }
    // The copy button is always added, even when the record has no source link.
    item { marketDetailCopy(record, clipboard, copied, text) }
}

// Copies the record's source link; without one the button stays disabled.
@Composable
private fun marketDetailCopy(record: PriceRecord, clipboard: ClipboardManager, copied: MutableState<Boolean>, text: MarketText) =
    TextButton({ clipboard.setText(AnnotatedString(record.sourceUrl)); copied.value = true }, Modifier.testTag("market_copy_source"), enabled = record.sourceUrl.isNotEmpty()) { with(CopyLinkLabel(text, copied)) { Content() } }

/**
 * Wraps the text in a SelectionContainer so the user can select and copy it.
 */
@Composable
private fun SelectionContainerCompat(value: String) {
    androidx.compose.foundation.text.selection.SelectionContainer {
        Text(value, style = Tokens.body)
    }
}

// Full-screen dialog with a back/close header, a title and the given content.
@Composable internal fun MarketPanel(title: String, text: MarketText, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The platform default width is off and the dialog does not fit system windows, so it fills
    // the screen. systemBarsPadding and imePadding then keep content out from under the bars and
    // the keyboard. Test tags are exposed as resource ids within the dialog's own tree.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding().semantics { testTagsAsResourceId = true }, color = Color.White) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both the back and the close buttons call close; a dismiss request calls it too.
                Row(verticalAlignment = Alignment.CenterVertically) { TextButton(close, Modifier.testTag("market_panel_back")) { Text(text.t("返回", "Back")) }; Spacer(Modifier.weight(1f)); TextButton(close, Modifier.testTag("market_panel_close")) { MarketCloseButtonContent(text)(this) } }
                Text(title, color = Tokens.text, style = Tokens.section)
                content()
            }
        }
    }
}
/**
 * A selected choice is shown with a trailing check mark and the button colour.
 */
@Composable internal fun Choice(label: String, selected: Boolean, tag: String, onClick: () -> Unit) =
    TextButton(onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag)) { Text("$label${if (selected) " ✓" else ""}", modifier = Modifier.fillMaxWidth(), color = if (selected) Tokens.button else Tokens.text, style = Tokens.body) }
@Composable private fun Subscriptions(model: MarketModel, text: MarketText) {
    // A local draft, reset whenever model.subscriptions changes. Toggles edit only the draft;
    // closing without Save discards it.
    var current by remember(model.subscriptions) { mutableStateOf(model.subscriptions) }
    MarketPanel(text.t("我的频道订阅", "My market subscriptions"), text, model::closeSubscriptions) {
        if (model.subscriptionError.isNotEmpty()) Text(text.t("订阅读写失败，请重试", "Could not read/save subscriptions"), color = MaterialTheme.colorScheme.error)
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(MarketCatalog.entries, key = { it.key }) { entry ->
                val subscribed = entry.key in current
                // Toggles membership. An entry is added only when it is absent, so it never
                // appears twice.
                Choice(text.t(entry.zh, entry.en), subscribed, "market_subscription_${entry.key}") { current = if (subscribed) current - entry.key else current + entry.key }
            }
        }
        // The draft is sent to the model only here.
        Button(onClick = { model.saveSubscriptions(current) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("market_subscriptions_save"), shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)) { Text(text.t("保存", "Save")) }
    }
}

// This file shows part of the top-level declarations of MarketScreenKt: the PriceRow composable,
// which draws one market price row with a title, value, change figures and a divider.
// Members it uses that are declared in other parts of the file:
//   private fun changeColor(row: PriceRecord): Color
//   private fun change(value: Double?, percent: Boolean): String
//   fun price(value: Double): String
//   fun unitKey(currency: String, unit: String, commodity: String): String
@Composable
internal fun PriceRow(row:PriceRecord,text:MarketText,pig:Boolean,onClick:()->Unit){
    // The whole padded box is clickable and tagged with the row key. The layout inside depends on
    // the available width and the font scale.
    BoxWithConstraints(Modifier.fillMaxWidth().clickable(onClick=onClick).testTag("price_${row.key}").padding(horizontal=12.dp,vertical=8.dp)){
        // Pig rows read region · breed. Other rows join commodity and variety, dropping blanks and
        // repeats, so a variety equal to the commodity appears once.
        val left=if(pig)"${text.region(row.region)} · ${text.breed(row.variety)}"
        else listOf(text.text(row.commodity),text.text(row.variety)).filter{it.isNotBlank()}.distinct().joinToString(" · ")
        val unit=text.text(unitKey(row.currency,row.unit,row.commodity))
        // Conflicting rows show an em dash instead of a value; changeColor also draws them in the
        // neutral colour.
        val price=if(row.conflict)"—" else price(row.value)
        // For pig rows this line is the date. For other rows it is the location: country, region
        // and city, dropping blanks and a literal "null" city.
        val dateContext=if(pig) text.date(row.point(),row.cadence)
        else listOf(text.country(row.country),text.text(row.region),row.meta().optString("city").takeIf{it!="null"}.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
        // The three-column layout is used only below font scale 1.3 and at 330dp width or more.
        // Otherwise everything stacks in one column.
        if(LocalDensity.current.fontScale<1.3f&&maxWidth>=330.dp)Column{
            Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.CenterVertically){
                Column(Modifier.weight(1.5f)){Text(left,fontSize=14.sp);Text(dateContext,style=Tokens.metadata)}
                Column(Modifier.weight(1.1f),horizontalAlignment=Alignment.End){Text(price,color=changeColor(row),fontSize=18.sp,fontWeight=FontWeight.SemiBold);Text(unit,style=Tokens.metadata)}
                // The percentage sits over the absolute change. Percent 2.5 and delta 0.4 show
                // "+2.50%" over "+0.40".
                Column(Modifier.weight(1f),horizontalAlignment=Alignment.End){Text(change(row.percent,true),color=changeColor(row),fontSize=14.sp);Text(change(row.delta),color=changeColor(row),fontSize=14.sp)}
            }
            // Other rows show the location in dateContext, so the date is added as its own line.
            if(!pig)Text(text.date(row.point(),row.cadence),Modifier.padding(top=4.dp),style=Tokens.metadata)
        } else Column(verticalArrangement=Arrangement.spacedBy(4.dp)){
            Text(left,style=Tokens.body); Text(dateContext,style=Tokens.metadata)
            Text("$price $unit",color=changeColor(row),fontSize=18.sp,fontWeight=FontWeight.SemiBold)
            Text(text.date(row.point(),row.cadence),style=Tokens.metadata)
            // Percentage and absolute change on one line, such as "Change: +2.50% / +0.40".
            Text(text.t("涨幅／涨跌：","Change: ")+"${change(row.percent,true)} / ${change(row.delta)}",color=changeColor(row),style=Tokens.body)
        }
    }
    // The divider sits outside the padded box, so it spans the full row width.
    HorizontalDivider(thickness=.5.dp,color=Tokens.divider)
}
