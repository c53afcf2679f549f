/*
 * Renders one LearningLink from a shared item list as a full-width button at least 48 dp tall,
 * with the title drawn by LinkTitleText. A click runs OpenLearningLinkAction, which passes the
 * link on to the model.
 */
package com.dorvaren.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvaren.android.LearningModel
import com.dorvaren.android.data.LearningLink

class LearningLinkItem(
    private val items: List<Any?>,
    private val model: LearningModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val link = items[index] as LearningLink
        // The click action is remembered against model and link, so it is rebuilt only when one of
        // them changes.
        TextButton(
            onClick = remember(model, link) { OpenLearningLinkAction(model, link) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            with(LinkTitleText(link)) { invoke() }
        }
    }
}
