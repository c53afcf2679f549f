/*
 * Click-style callback that hands its one fixed learning item to model.open when invoked.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.LearningModel
import com.dorvaren.android.data.LearningItem

internal class OpenLearningItemAction(
    private val model: LearningModel,
    private val item: LearningItem
) : () -> Unit {
    override fun invoke() { model.open(item) }
}
