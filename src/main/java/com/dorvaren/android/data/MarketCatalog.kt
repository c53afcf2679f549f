package com.dorvaren.android.data

/**
 * The user-pickable market-category catalogue. [zh] is the primary display label, [en] the
 * secondary. The catalogue ends with an "other" bucket for unclassified entries, which is left
 * out of [home]. [normalize] caps a key list at [MAX]. [defaults] are the well-known default keys.
 */
object MarketCatalog {
    private const val MAX = 50

    /**
     * List order is the canonical order that normalize and next sort and search by. Reordering
     * entries changes both results.
     */
    val entries: List<MarketCategory> = listOf(
        MarketCategory("all", "首页", "Home"),
        MarketCategory("pigs", "生猪", "Live pigs"),
        MarketCategory("piglets", "仔猪", "Piglets"),
        MarketCategory("breeding-pigs", "种猪", "Breeding pigs"),
        MarketCategory("cull-sows", "淘汰母猪", "Cull sows"),
        MarketCategory("pork", "猪肉", "Pork"),
        MarketCategory("cattle", "肉牛", "Live cattle"),
        MarketCategory("beef", "牛肉", "Beef"),
        MarketCategory("sheep", "肉羊", "Live sheep"),
        MarketCategory("mutton", "羊肉", "Lamb"),
        MarketCategory("broilers", "肉鸡", "Live broilers"),
        MarketCategory("chicks", "鸡苗", "Chicks"),
        MarketCategory("cull-hens", "淘汰鸡", "Cull hens"),
        MarketCategory("chicken-meat", "鸡肉", "Chicken"),
        MarketCategory("ducks", "肉鸭", "Live ducks"),
        MarketCategory("ducklings", "鸭苗", "Ducklings"),
        MarketCategory("duck-meat", "鸭肉", "Duck meat"),
        MarketCategory("geese", "肉鹅", "Live geese"),
        MarketCategory("goose-meat", "鹅肉", "Goose meat"),
        MarketCategory("eggs", "鸡蛋", "Eggs"),
        MarketCategory("duck-eggs", "鸭蛋", "Duck eggs"),
        MarketCategory("goose-eggs", "鹅蛋", "Goose eggs"),
        MarketCategory("milk", "生鲜乳", "Raw milk"),
        MarketCategory("goat-milk", "羊奶", "Sheep/goat milk"),
        MarketCategory("corn", "玉米", "Maize"),
        MarketCategory("soybean-meal", "豆粕", "Soybean meal"),
        MarketCategory("wheat", "小麦", "Wheat"),
        MarketCategory("soybeans", "大豆", "Soybeans"),
        MarketCategory("bran", "麸皮", "Wheat bran"),
        MarketCategory("compound-feed", "配合饲料", "Compound feed"),
        MarketCategory("other", "其他／待分类", "Other / unclassified"),
    )

    /** Catalogue entries without the "all" filter sentinel and the "other" bucket. */
    val home: List<MarketCategory> = entries.filter { it.key !in listOf("all", "other") }

    /** The well-known default keys, in display (canonical) order. */
    val defaults: List<String> =
        listOf("all", "pigs", "piglets", "pork", "cattle", "beef", "sheep", "mutton", "broilers", "eggs", "corn", "soybean-meal")

    /** Keep only catalogue keys among the first [MAX] of [keys], in canonical display order. */
    fun normalize(keys: List<String>): List<String> {
        val order = entries.map { it.key }
        // The cap applies before filtering, so unknown or repeated keys still count toward the 50.
        // The set also drops duplicates.
        val subset = keys.take(MAX).toSet()
        // Output follows catalogue order, not input order. For example, ["corn", "x", "pigs",
        // "corn"] becomes ["pigs", "corn"].
        return order.filter { it in subset }
    }

    /**
     * Returns [current] if it is among the normalized [keys]; otherwise the first of them that
     * comes after [current] in canonical order, else the first of them, else "all".
     */
    fun next(current: String, keys: List<String>): String {
        val e = normalize(keys)
        // Returning early keeps a still-selected category unchanged rather than jumping elsewhere.
        if (current in e) return current
        val order = entries.map { it.key }
        // An unknown current gives -1, so every kept key ranks after it and the first normalized
        // key is returned.
        val idx = order.indexOf(current)
        // For example, current "beef" with keys ["pigs", "corn"] returns "corn". Current
        // "compound-feed" with the same keys wraps to "pigs". Empty or all-unknown keys fall back
        // to "all", even when "all" was not passed in.
        return e.firstOrNull { order.indexOf(it) > idx } ?: e.firstOrNull() ?: "all"
    }
}
