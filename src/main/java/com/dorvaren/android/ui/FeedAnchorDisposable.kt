/*
 * When the owning effect leaves composition, this records the topmost visible anchor row's key and
 * pixel offset through model.keepHomeAnchor for anchorChannel.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.FeedItem

class FeedAnchorDisposable(
    private val listState: LazyListState,
    private val model: AppModel,
    private val anchorChannel: String,
    private val anchorRows: State<List<FeedItem>>
) : DisposableEffectResult {
    override fun dispose() {
        // Visible items come in layout order, so the first match is the highest anchor row on
        // screen. If none is visible, nothing is stored. The key cast needs String keys.
        listState.layoutInfo.visibleItemsInfo
            .firstOrNull { item -> anchorRows.value.any { row -> row.key == item.key } }
            ?.let { anchor -> model.keepHomeAnchor(anchorChannel, anchor.key as String, anchor.offset) }
    }
}
