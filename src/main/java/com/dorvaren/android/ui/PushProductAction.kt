/*
 * Click action that pushes a product entry to the model, using the item's URL and title.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.SourcingModel
import com.dorvaren.android.data.FeedItem

internal class PushProductAction(
    private val model: SourcingModel,
    private val item: FeedItem,
) : () -> Unit {
    override fun invoke() {
        model.push("product", item.url, item.title)
    }
}
