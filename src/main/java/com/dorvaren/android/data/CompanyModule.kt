/*
 * Groups a keyed company module's title and URL with its body blocks and feed items.
 */
package com.dorvaren.android.data

data class CompanyModule(
    val key: String,
    val title: String,
    val url: String,
    val blocks: List<BodyBlock>,
    val items: List<FeedItem>,
)
