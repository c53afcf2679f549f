package com.dorvaren.android.data

// Access-ordered cache that drops the least recently used entry beyond 24 entries.
internal class FeedCache :
    LinkedHashMap<String, HubClient.CachedFeed>(24, 0.75f, true) {
    /**
     * Returning true after an insert evicts the eldest entry, capping the cache at 24 entries.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, HubClient.CachedFeed>,
    ): Boolean = size > 24
}
