/*
 * Renders a full-width button at the end of the workbench list that asks the model for another
 * page of results.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.AppModel
import com.dorvaren.android.WorkbenchModel

internal class MemberWorkbenchLoadMoreItem(
    private val model: WorkbenchModel,
    private val app: AppModel,
    private val zh: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // The click lambda is remembered per model and app pair and calls load with more = true.
        // The button is disabled whenever model.busy is true, and the test tag lets UI tests find
        // it.
        TextButton(
            onClick = remember(model, app) { { model.load(app, more = true) } },
            enabled = !model.busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("member_content_more"),
        ) { Text(label(zh, "加载更多", "Load more")) }
    }
}
