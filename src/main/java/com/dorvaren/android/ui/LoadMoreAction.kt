/*
 * Function object that calls model.more each time it is invoked.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel

internal class LoadMoreAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.more()
    }
}
