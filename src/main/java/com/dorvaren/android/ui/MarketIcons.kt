/*
 * Maps market slugs to their drawable icons, so a screen can pick an icon from the key a market
 * carries. A slug missing from the map gives null on lookup, so callers must handle that case
 * themselves.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.R

/**
 * Keys are hyphenated slugs, but resource names use underscores because Android resource names
 * cannot contain hyphens. Each entry swaps one for the other, for example "cull-sows" to
 * market_cull_sows.
 */
val marketIcons =
    mapOf(
        "all" to R.drawable.market_all,
        "beef" to R.drawable.market_beef,
        "bran" to R.drawable.market_bran,
        "breeding-pigs" to R.drawable.market_breeding_pigs,
        "broilers" to R.drawable.market_broilers,
        "cattle" to R.drawable.market_cattle,
        "chicken-meat" to R.drawable.market_chicken_meat,
        "chicks" to R.drawable.market_chicks,
        "compound-feed" to R.drawable.market_compound_feed,
        "corn" to R.drawable.market_corn,
        "cull-hens" to R.drawable.market_cull_hens,
        "cull-sows" to R.drawable.market_cull_sows,
        "ducklings" to R.drawable.market_ducklings,
        "ducks" to R.drawable.market_ducks,
        "duck-eggs" to R.drawable.market_duck_eggs,
        "duck-meat" to R.drawable.market_duck_meat,
        "eggs" to R.drawable.market_eggs,
        "geese" to R.drawable.market_geese,
        "goat-milk" to R.drawable.market_goat_milk,
        "goose-eggs" to R.drawable.market_goose_eggs,
        "goose-meat" to R.drawable.market_goose_meat,
        "milk" to R.drawable.market_milk,
        "mutton" to R.drawable.market_mutton,
        "piglets" to R.drawable.market_piglets,
        "pigs" to R.drawable.market_pigs,
        "pork" to R.drawable.market_pork,
        "sheep" to R.drawable.market_sheep,
        "soybeans" to R.drawable.market_soybeans,
        "soybean-meal" to R.drawable.market_soybean_meal,
        "wheat" to R.drawable.market_wheat,
    )
