/*
 * Works like OpenFeedItem: it holds a model and a feed item, and each invocation calls model.open
 * with that item.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.FeedItem

internal class OpenFeedItemAlternate(
    private val model: AppModel,
    private val item: FeedItem
) : () -> Unit {
    override fun invoke() {
        model.open(item)
    }
}
