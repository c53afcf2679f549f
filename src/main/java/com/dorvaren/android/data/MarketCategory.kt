package com.dorvaren.android.data

/** A single market category: stable [key] plus its zh/en display names. */
data class MarketCategory(val key: String, val zh: String, val en: String) {
    fun label(english: Boolean) = if (english) en else zh
}
