/*
 * Shows a full-width white list item saying the content could not be loaded, with a retry button
 * under the message. Pressing the button calls load on the workbench model, passing the app model
 * and true. The button's content comes from MemberWorkbenchRetryContent, built with the same zh
 * flag.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorvaren.android.AppModel
import com.dorvaren.android.WorkbenchModel

internal class LoadErrorItem(
    private val zh: Boolean,
    private val model: WorkbenchModel,
    private val app: AppModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(16.dp)
        ) {
            Text(label(zh, "读取失败，请重试", "Could not load content"), style = Tokens.hint)
            TextButton({ model.load(app, true) }) {
                // The built content lambda is invoked with the button's own row scope as receiver.
                MemberWorkbenchRetryContent(zh)(this)
            }
        }
    }
}
