/*
 * Sequenced change to one URL for an owner and session; saved and liked default to null.
 */
package com.dorvaren.android.data

data class ContentChange(val sequence: Long, val owner: Int, val session: Int,
    val url: String, val saved: Boolean? = null, val liked: Boolean? = null)
