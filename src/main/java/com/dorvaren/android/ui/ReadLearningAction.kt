/*
 * Callback that calls model.read() when invoked, such as for a retry.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.LearningModel

internal class ReadLearningAction(private val model: LearningModel) : () -> Unit {
    override fun invoke() { model.read() }
}
