/*
 * Image token, with `url` and `expiresAt` optional when constructing.
 */
package com.dorvaren.android.data

data class ReaderImage(val token: String, val url: String = "", val expiresAt: Long = 0L)
