/*
 * Callback that writes an image BusinessMedia built from the block's text and url into the shared
 * state, so composables reading it recompose.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState

import com.dorvaren.android.data.BusinessMedia
import com.dorvaren.android.data.LearningBlock

internal class SetLearningImageAction(
    private val block: LearningBlock,
    private val mediaState: MutableState<BusinessMedia?>
) : () -> Unit {
    override fun invoke() { mediaState.value = BusinessMedia("image", block.text, block.url) }
}
