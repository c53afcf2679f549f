/*
 * Carries one page of company feed items together with category and subcategory options.
 */
package com.dorvaren.android.data

data class CompanyCatalogue(
    val companyName: String,
    val items: List<FeedItem>,
    val categories: List<MarketOption>,
    val subcategories: List<MarketOption>,
    val next: String,
    val page: Int,
    val pages: Int,
    val total: Int = -1,
)
