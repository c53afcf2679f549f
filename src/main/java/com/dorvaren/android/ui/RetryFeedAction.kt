/*
 * Callback object that calls model.retryFeed each time it is invoked.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel

internal class RetryFeedAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.retryFeed()
    }
}
