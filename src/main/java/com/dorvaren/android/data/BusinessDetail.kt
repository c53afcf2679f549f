/*
 * Immutable value holding a product's URLs, company, cover, media, sections, fields, blocks and
 * flags. Every property except title, requestedUrl and productUrl has a default.
 */
package com.dorvaren.android.data

/**
 * cachedCopy is the only property BusinessCodec does not write.
 */
data class BusinessDetail(
    val title: String,
    val requestedUrl: String,
    val productUrl: String,
    val productListUrl: String = "",
    val companyUrl: String = "",
    val companyName: String = "",
    val code: String = "",
    val category: String = "",
    val cover: String = "",
    val specifications: List<FeedItem> = emptyList(),
    val gallery: List<BusinessMedia> = emptyList(),
    val sections: List<BusinessSection> = emptyList(),
    val fields: List<BusinessField> = emptyList(),
    val blocks: List<BodyBlock> = emptyList(),
    val catalog: Boolean = false,
    val specification: Boolean = false,
    val mediaComplete: Boolean = false,
    val cachedCopy: Boolean = false
)
