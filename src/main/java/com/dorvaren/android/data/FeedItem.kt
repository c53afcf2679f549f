/*
 * Describes one feed entry as an immutable value; properties after language default to empty, with
 * specificationCount defaulting to -1 and topics to an empty list.
 */
package com.dorvaren.android.data

data class FeedItem(
    val key: String,
    val title: String,
    val url: String,
    val summary: String,
    val byline: String,
    val date: String,
    val image: String,
    val language: String,
    val countryCode: String = "",
    val country: String = "",
    val category: String = "",
    val productCode: String = "",
    val specificationCount: Int = -1,
    val topics: List<TopicTag> = emptyList(),
    val companyName: String = "",
)
