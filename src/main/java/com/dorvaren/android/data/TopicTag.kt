package com.dorvaren.android.data

/**
 * A topic tag of a feed card: the key is one of TopicContracts.keys, the label is what the card shows.
 */
data class TopicTag(val key: String, val label: String)
