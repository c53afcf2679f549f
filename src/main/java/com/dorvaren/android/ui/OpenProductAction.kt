/*
 * Callback that calls the model's push with "product" plus the feed item's URL and title.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.FeedItem

internal class OpenProductAction(
    private val model: SourcingModel,
    private val item: FeedItem
) : () -> Unit {
    override fun invoke() = model.push("product", item.url, item.title)
}
