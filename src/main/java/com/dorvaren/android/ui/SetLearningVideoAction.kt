/*
 * Callback that stores a video BusinessMedia in the shared MutableState, so composables reading
 * that state recompose.
 */
package com.dorvaren.android.ui

import androidx.compose.runtime.MutableState

import com.dorvaren.android.data.BusinessMedia
import com.dorvaren.android.data.LearningBlock
import com.dorvaren.android.data.LearningDetail

internal class SetLearningVideoAction(
    private val detail: LearningDetail,
    private val block: LearningBlock,
    private val mediaState: MutableState<BusinessMedia?>
) : () -> Unit {
    /**
     * Unlike the image action, the caption comes from the item title rather than block.text.
     */
    override fun invoke() { mediaState.value = BusinessMedia("video", detail.item.title, block.url) }
}
