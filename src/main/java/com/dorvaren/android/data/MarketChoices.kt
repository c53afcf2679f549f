package com.dorvaren.android.data

/**
 * Picker taxonomy: `groups` is keyed by group id → its options; `truncated` lists groups whose
 * option set was cut short.
 */
data class MarketChoices(
    val groups: Map<String, List<MarketOption>>,
    val truncated: Set<String>,
)
