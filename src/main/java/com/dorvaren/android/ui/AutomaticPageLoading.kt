/*
 * Starts loading the next page when a lazy list scrolls near its end. A snapshot flow watches the
 * list layout, and the newest load callback runs each time the near-end check turns true.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

@Composable
fun AutomaticPageLoading(
    list: LazyListState,
    scope: String,
    canLoadMore: Boolean,
    load: () -> Unit,
) {
    // These updated states let the running effect read fresh flag and callback values without
    // restarting; only a new list or scope restarts collection.
    val canLoad = rememberUpdatedState(canLoadMore)
    val loadMore = rememberUpdatedState(load)
    LaunchedEffect(list, scope) {
        snapshotFlow {
            val info = list.layoutInfo
            // With 20 items, a last visible index of 17 or more counts as near the end.
            canLoad.value &&
                info.visibleItemsInfo.lastOrNull()?.let { it.index >= info.totalItemsCount - 3 } == true
        }.collect { shouldLoad ->
            if (shouldLoad) loadMore.value()
        }
    }
}
