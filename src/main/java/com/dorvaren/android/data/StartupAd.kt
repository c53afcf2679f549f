/*
 * Immutable value record for one startup ad; this file adds no behaviour or validation.
 */
package com.dorvaren.android.data

data class StartupAd(
    val id: Long,
    val revision: Int,
    val title: String,
    val image: String,
    val kind: String,
    val target: String,
    val start: Long,
    val end: Long,
    val cap: Int,
    val interval: Long,
)
