/*
 * A resolved member link; `id` stays 0 when the kind has none.
 */
package com.dorvaren.android.data

data class MemberContentRoute(
    val kind: String,
    val url: String,
    val title: String,
    val id: Long = 0,
)
