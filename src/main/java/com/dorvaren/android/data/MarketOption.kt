package com.dorvaren.android.data

/** One choice of a picker: the [key] sent to the server and its display [label]. */
data class MarketOption(val key: String, val label: String)
