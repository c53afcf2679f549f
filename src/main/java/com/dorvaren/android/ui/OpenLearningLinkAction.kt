/*
 * Opens a link through the model by building an identity from its URL with LearningContracts, then
 * replacing that identity's title with the link's title.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.LearningModel
import com.dorvaren.android.data.LearningContracts
import com.dorvaren.android.data.LearningLink

internal class OpenLearningLinkAction(
    private val model: LearningModel,
    private val part: LearningLink,
) : () -> Unit {
    override fun invoke() {
        model.open(LearningContracts.identity(part.url).copy(title = part.title))
    }
}
