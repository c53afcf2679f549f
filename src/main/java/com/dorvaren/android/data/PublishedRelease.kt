/*
 * Immutable record of one published release's fields, with data-class equality, hashing and copy.
 */
package com.dorvaren.android.data

data class PublishedRelease(val code: Int, val version: String, val notesZh: String,
    val notesEn: String, val url: String, val bytes: Long, val sha256: String,
    val certificate: String, val minSdk: Int, val minimumCode: Int, val published: Long)
