/*
 * Binds channel, language and refresh into a feed loader, passing a null argument as empty.
 */
package com.dorvaren.android

import com.dorvaren.android.data.FeedPage

private fun AppModel.updatedFeed(
    channel: String,
    lang: String,
    refresh: Boolean,
): suspend (String?) -> FeedPage = { hub.feed(channel, lang, it.orEmpty(), refresh) }
