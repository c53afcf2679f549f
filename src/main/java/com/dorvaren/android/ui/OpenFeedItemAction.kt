/*
 * Click action that holds one feed item and passes it to the app model's open.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.AppModel
import com.dorvaren.android.data.FeedItem

internal class OpenFeedItemAction(
    private val app: AppModel,
    private val item: FeedItem,
) : () -> Unit {
    override fun invoke() {
        app.open(item)
    }
}
