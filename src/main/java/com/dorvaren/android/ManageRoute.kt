/*
 * Immutable route value; kind defaults to "news", both ids to zero.
 */
package com.dorvaren.android

data class ManageRoute(
    val key: String,
    val feature: String,
    val kind: String = "news",
    val id: Long = 0,
    val companyId: Long = 0
)
