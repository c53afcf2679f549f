/*
 * Full-width footer button that asks the model for the next page through load(more = true), with a
 * label in the chosen language.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorvaren.android.LearningModel

internal class LoadMoreItem(
    private val model: LearningModel,
    private val zh: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Disabled while model.busy, so taps can't start another load mid-request; the 48 dp
        // minimum height keeps a usable touch target, and the test tag lets UI tests find it.
        TextButton(onClick = { model.load(more = true) }, enabled = !model.busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("learning_more")) { LoadMoreLabel(zh) }
    }
}
