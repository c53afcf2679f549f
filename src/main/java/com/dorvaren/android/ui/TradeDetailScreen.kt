/*
 * Shows one trade listing, reading its record, busy flag and error text from the shared sourcing
 * model under the route key. On first composition for a key, it asks the model to load the route
 * if there is no record and no load running. A saveable flag can replace the whole screen with the
 * buying management form. Closing that form clears the flag. List state is saved under a key built
 * from the listing URL, so each listing keeps its own scroll and item state.
 */
package com.dorvaren.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.BusinessRoute
import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.TradeContracts

@Composable
fun TradeDetailScreen(app: AppModel, model: SourcingModel, route: BusinessRoute, openCompany: (String) -> Unit, back: () -> Unit) {
    // The identity is parsed from the URL and remembered per URL, so parsing only reruns when the
    // URL changes.
    val identity = remember(route.url) { TradeContracts.identity(route.url) }
    val zh = app.language == "zh"
    val saveableStateHolder = rememberSaveableStateHolder()
    val detail = model.trades[route.key]
    val loading = model.busy[route.key] == true
    val failed = model.errors[route.key] != null
    // The error text is read as an HTTP-style code. A missing or non-numeric error gives 0, so
    // "404" gives 404 and "timeout" gives 0.
    val statusCode = model.errors[route.key]?.toIntOrNull() ?: 0
    // The flag is keyed by URL, so it survives recreation but resets for a new listing. The state
    // object itself is passed to RespondItem so that item can set it.
    val offer = rememberSaveable(route.url) { mutableStateOf(false) }
    var creatingOffer by offer
    // This effect runs once per route key. `detail` and `loading` are the values read during that
    // composition.
    LaunchedEffect(route.key) {
        if (detail == null && !loading) model.loadRoute()
    }
    // The early return skips the BackHandler and the list while the form shows. The form's close
    // callback sets the flag back to false.
    if (creatingOffer) {
        ManagementScreen(app, "buying", identity.id) { creatingOffer = false }
        return
    }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = back, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (zh) "返回" else "Back") }
            Text(
                if (identity.kind == "supply") (if (zh) "供应详情" else "Supply offer") else (if (zh) "采购需求" else "Buying request"),
                style = Tokens.title,
                modifier = Modifier.weight(1f).padding(12.dp)
            )
        }
        saveableStateHolder.SaveableStateProvider("trade:" + route.url) {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The loading and failure rows can show together. The title item is always
                // emitted, even while `detail` is still null, with `route.title` passed alongside.
                if (loading) item { LoadingLine() }
                if (failed) item { UnavailableItem(zh, statusCode, model)(this) }
                item { TradeTitleItem(detail, route.title)(this) }
                if (detail != null) {
                    item { TradeMetaItem(detail)(this) }
                    items(detail.fields) { field -> FieldLineItem(field)(this) }
                    items(detail.blocks) { block -> ArticleBlock(block, zh) }
                    if (detail.company.isNotEmpty()) {
                        item { TradeCompanyLink(openCompany, detail, zh)(this) }
                    }
                    // Supply listings get an inquiry item, and every other kind gets a respond
                    // item that can open the offer form.
                    if (identity.kind == "supply") {
                        item { InquiryItem(app, route.url, detail)(this) }
                    } else {
                        item { RespondItem(offer, zh)(this) }
                    }
                }
            }
        }
    }
}
