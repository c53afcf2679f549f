/*
 * Sourcing tab UI: shows the business feed, or, when SourcingModel has a current route, that
 * route's page chosen by its kind. The feed has six tabs, a search that filters only the items
 * already loaded, and a country picker that fetches countries the first time it opens. As rows
 * scroll into view, their items and whether the end is near go to SourcingModel.warm. The shared
 * pieces the business pages use also live here: top bar, cards, body blocks, and LoadOnce.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorvaren.android.AppModel
import com.dorvaren.android.BusinessRoute
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.BodyBlock
import com.dorvaren.android.data.BusinessUrls
import com.dorvaren.android.data.FeedItem
import java.util.Locale

internal fun word(zh: Boolean, cn: String, en: String) = if (zh) cn else en

/**
 * Builds a locale from the region code alone to get its display name, so "DE" gives "Germany" in
 * English. An empty name falls back to the raw code.
 */
internal fun countryName(code: String, zh: Boolean): String =
    Locale("", code).getDisplayCountry(if (zh) Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH).ifEmpty { code }

/**
 * Each pair is Chinese then English. A pair's position in the list is the tab index the model and
 * the test tags use.
 */
private val sourcingTabs = listOf(
    "产品" to "Products", "供应商" to "Suppliers", "商家" to "Sellers",
    "采购需求" to "Buying requests", "供应信息" to "Supply", "会员产品" to "Member products",
)

/**
 * Tab 2: the sourcing feed, or the business page on top of the model's route stack.
 */
@Composable
fun Sourcing(model: SourcingModel, app: AppModel) {
    val zh = app.language == "zh"
    // Keyed on the model, so the disposable is created when the tab enters composition and
    // disposed when it leaves or the model changes.
    DisposableEffect(model) { SourcingSuspendDisposable(model) }
    val route = model.current
    // key(route.key) gives each route its own remembered state. A kind outside the four branches
    // draws nothing.
    if (route == null) SourcingFeed(model, zh)
    else key(route.key) { when (route.kind) {
        "buying", "supply" -> TradeDetailScreen(app, model, route, { model.push("company", it) }, model::back)
        "product" -> ProductScreen(app, model, route, zh)
        "company" -> CompanyScreen(app, model, route, zh)
        "catalogue" -> CatalogueScreen(model, route, zh)
    } }
}

@Composable
private fun SourcingFeed(model: SourcingModel, zh: Boolean) {
    val countryPanel = rememberSaveable { mutableStateOf(false) }
    val page = model.page
    val query = model.queries[model.scope].orEmpty()
    // The search filters the loaded items; the feed request itself carries no query.
    val shown = remember(page.items, query) {
        // Matching is case-insensitive on the title or the summary, so "corn" matches "Corn
        // prices"; an empty query keeps every item.
        page.items.filter { query.isEmpty() || it.title.contains(query, true) || it.summary.contains(query, true) }
    }
    // Tab index 3, buying requests, shows one card per row; every other tab shows two.
    val columns = if (model.tab == 3) 1 else 2
    // With two columns, five items become rows of 2, 2 and 1. The lazy list indexes these rows,
    // not the items.
    val rows = remember(shown, columns) { shown.chunked(columns) }
    val list = rememberLazyListState()
    // Scrolls to the top only when the reset was for the scope now shown.
    LaunchedEffect(model.resetToken) { if (model.resetScope == model.scope) list.scrollToItem(0) }
    // Lazy index rows.size is the footer, so getOrNull drops it. The flag is true once the last
    // row or the footer is visible: with 4 rows, index 3 or 4.
    LaunchedEffect(list, rows) {
        snapshotFlow { list.layoutInfo.visibleItemsInfo.map { it.index } }.collect { visible ->
            model.warm(visible.mapNotNull(rows::getOrNull).flatten(), visible.any { it >= rows.size - 1 })
        }
    }
    Column(Modifier.fillMaxSize().background(Tokens.sourcingBackground)) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            sourcingTabs.forEachIndexed { index, (cn, en) ->
                TextButton(
                    { if (model.tab == index) model.doubleTap() else model.selectTab(index) },
                    Modifier.heightIn(min = 48.dp).testTag("sourcing_tab_$index"),
                ) { Text(word(zh, cn, en), style = Tokens.body, color = if (model.tab == index) Tokens.brand else Tokens.text) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field edits model.inputs for the scope while the filter reads model.queries; the
            // keyboard action calls model.search.
            Search(model.inputs[model.scope].orEmpty(), model::input, word(zh, "搜索已加载内容", "Search loaded items"), Modifier.weight(1f), "sourcing_search", model::search)
            BusinessChoice(if (model.country.isEmpty()) word(zh, "全球", "Global") else countryName(model.country, zh), "sourcing_country") {
                countryPanel.value = !countryPanel.value
                // Countries are requested only when the panel opens with an empty list, so
                // reopening after a failed load tries again.
                if (countryPanel.value && model.countries.isEmpty()) model.countries()
            }
        }
        if (countryPanel.value) LazyColumn(Modifier.weight(1f).testTag("sourcing_countries")) {
            item { SourcingFeedGlobalChoice(zh, model, countryPanel)(this) }
            items(model.countries.size) { SourcingFeedCountryItem(model.countries, zh, model, countryPanel)(this, it) }
            if (model.countryBusy) item { LoadingLine() }
            if (model.countryError) item { TextButton(model::countries) { SourcingFeedRetryText(zh)(this) } }
        } else LazyColumn(
            Modifier.weight(1f).testTag("sourcing_feed"), list,
            contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(rows.size) { index -> SourcingFeedRowContent(index, rows, columns, model, zh) }
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The footer shows the first case that holds: a load in flight, an error with
                    // retry, load more, then the empty message. If the filter hides every loaded
                    // item while more pages exist, the footer offers load more.
                    when {
                        page.busy -> CircularProgressIndicator(Modifier.testTag("sourcing_loading"))
                        page.error.isNotEmpty() -> {
                            Text(word(zh, "读取失败", "Could not load"), style = Tokens.body)
                            TextButton(model::retry, Modifier.testTag("sourcing_retry")) { SourcingFeedRetryText(zh)(this) }
                        }
                        page.more -> TextButton({ model.load(append = true) }, Modifier.testTag("sourcing_more")) { LoadMoreLabel(zh) }
                        shown.isEmpty() -> Text(word(zh, "暂无内容", "Nothing here yet"), style = Tokens.body)
                    }
                }
            }
        }
    }
}

/**
 * Back button and title above a business page.
 */
@Composable
internal fun SourcingTopBar(zh: Boolean, title: String, back: () -> Unit, actions: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(back, Modifier.heightIn(min = 48.dp).testTag("sourcing_back")) { Text(word(zh, "返回", "Back")) }
        Text(title, Modifier.weight(1f).padding(12.dp), style = Tokens.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

@Composable
internal fun LoadingLine() = LinearProgressIndicator(Modifier.fillMaxWidth())

@Composable
internal fun BusinessChoice(label: String, testTag: String, onClick: () -> Unit) {
    TextButton(onClick, Modifier.heightIn(min = 48.dp).testTag(testTag)) { Text(label, style = Tokens.body) }
}

@Composable
internal fun BusinessBlock(block: BodyBlock) {
    // A block with an image is drawn as the image only, and its text is ignored.
    if (block.image.isNotEmpty()) AsyncImage(block.image, null, Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 480.dp))
    else Text(block.text, style = if (block.heading) Tokens.title else Tokens.body)
}

/**
 * Product and supplier cards both use the photo layout; buying cards use the text-only layout.
 */
@Composable
internal fun ProductCard(item: FeedItem, zh: Boolean, onClick: () -> Unit) = BusinessCard(item, zh, true, onClick)

@Composable
internal fun SupplierCard(item: FeedItem, zh: Boolean, onClick: () -> Unit) = BusinessCard(item, zh, true, onClick)

@Composable
internal fun BuyingCard(item: FeedItem, zh: Boolean, onClick: () -> Unit) = BusinessCard(item, zh, false, onClick)

@Composable
private fun BusinessCard(item: FeedItem, zh: Boolean, photo: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Tokens.productRadius)
    Column(
        Modifier.fillMaxSize().clip(shape).background(Tokens.productSurface).border(1.dp, Tokens.productBorder, shape)
            .clickable(onClick = onClick).padding(Tokens.productInset).testTag("sourcing_item_${item.key}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Square, and left out whenever the item has no image.
        if (photo && item.image.isNotEmpty()) ProductPhoto(
            BusinessUrls.displayImage(item.image), item.title, zh,
            Modifier.fillMaxWidth().aspectRatio(1f).background(Tokens.productImageBackground),
        )
        Text(item.title, style = Tokens.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (item.summary.isNotBlank()) Text(item.summary, style = Tokens.metadata, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Blank parts are dropped before joining, so an item with no country shows category · date
        // with no doubled separator.
        val meta = listOf(item.category, item.countryCode.takeIf(String::isNotEmpty)?.let { countryName(it, zh) }.orEmpty(), item.date)
        Text(meta.filter(String::isNotBlank).joinToString(" · "), style = Tokens.metadata)
    }
}

/**
 * Opens a business route's page the first time it is shown without data.
 */
@Composable
internal fun LoadOnce(model: SourcingModel, route: BusinessRoute, loaded: Boolean) {
    // Keyed on the route key, so it runs once per route shown. It skips when data is already there
    // or a load for that key is already busy. loadRoute takes no argument, so it loads the model's
    // current route.
    LaunchedEffect(route.key) { if (!loaded && model.busy[route.key] != true) model.loadRoute() }
    // Every page that calls this maps system back to model.back.
    BackHandler(onBack = model::back)
}
