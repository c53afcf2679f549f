/*
 * Callback object bound to one feed item; invoking it passes that item to model.open.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.FeedItem

internal class OpenFeedItem(private val model: AppModel, private val item: FeedItem) : () -> Unit {
    override fun invoke() {
        model.open(item)
    }
}
