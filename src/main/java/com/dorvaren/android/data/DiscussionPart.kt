/*
 * Holds the target URL, headers and byte count for one part passed to DiscussionPut.
 */
package com.dorvaren.android.data

data class DiscussionPart(val url: String, val headers: Map<String, String>, val bytes: Int)
