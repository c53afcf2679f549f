package com.dorvaren.android

// Prefetches the next feed page when given its cursor, otherwise the article with that id.
internal suspend fun AppModel.warmVisibleItem(id: String, next: String, channel: String, lang: String, cursor: String) {
    // A matching next id means the request is for the next page.
    if (id == next) hub.feed(channel, lang, cursor) else hub.article(id)
}
