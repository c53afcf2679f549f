/*
 * Lazy-list item that shows a truncation note when the context reports more comments than it
 * holds, then a reload button that calls model.reload with app. zh picks Chinese text, otherwise
 * English. The button is disabled whenever model.busy is true.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.ReaderModel
import com.dorvaren.android.data.ReaderContext

import kotlin.Unit

internal class ReaderCommentsStatusItem(
    private val data: com.dorvaren.android.data.ReaderContext?,
    private val zh: Boolean,
    private val colors: ColorScheme,
    private val model: ReaderModel,
    private val app: AppModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Null data skips the note; for example, commentCount 350 with 200 loaded comments shows
        // it, while 200 of 200 does not.
        if (data != null && data.commentCount > data.comments.size) {
            Text(
                if (zh) "当前展示前200条评论" else "Showing the first 200 comments",
                style = Tokens.metadata.copy(color = colors.onSurfaceVariant),
            )
        }
        TextButton(
            onClick = remember(model, app) { { model.reload(app) } },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("reader_reload"),
            enabled = !model.busy,
        ) {
            Text(if (zh) "刷新评论" else "Refresh comments")
        }
    }
}
