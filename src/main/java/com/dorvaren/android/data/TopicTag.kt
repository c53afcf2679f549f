package com.dorvaren.android.data

/** A topic a feed card is tagged with: its key (one of TopicContracts.keys) and its label. */
data class TopicTag(val key: String, val label: String)
