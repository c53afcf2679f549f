/*
 * Wraps one publication string, which defaults to empty.
 */
package com.dorvaren.android.data

data class CommunityReceipt(
    val publication: String = ""
)
