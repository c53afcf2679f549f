/*
 * Shows the learning screen as a lazy list that takes the leftover height of its parent column.
 * The list starts with a state row, and once the model has detail it adds a header, one row per
 * block, one row per lesson and, if needed, a download notice. Each row comes from a helper object
 * called inside its item scope. The zh flag and the shared media state are passed only to the rows
 * that read them.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.LearningModel
import com.dorvaren.android.data.BusinessMedia

@Composable
internal fun ColumnScope.LearningContent(
    model: LearningModel,
    zh: Boolean,
    media: MutableState<BusinessMedia?>,
) {
    LazyColumn(
        modifier = Modifier.weight(1f).testTag("learning_detail"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ReadLearningStateItem(model, zh)(this) }
        // With no detail loaded only the state row shows; blocks, lessons and the download notice
        // all wait for it.
        model.detail?.let { detail ->
            item { LearningDetailHeader(detail)(this) }
            // Blocks have no key, so the list tracks them by position.
            items(detail.blocks.size) { index ->
                with(LearningBlockItem(detail.blocks, detail, zh, media)) { invoke(index) }
            }
            // LazyColumn needs unique keys, so two lessons with the same URL would make it throw.
            items(detail.lessons.size, key = { detail.lessons[it].url }) { index ->
                with(LearningLinkItem(detail.lessons, model)) { invoke(index) }
            }
            // The download notice appears only when detail.download is non-empty.
            if (detail.download.isNotEmpty()) {
                item { with(DownloadNoticeText(zh)) { invoke() } }
            }
        }
    }
}
