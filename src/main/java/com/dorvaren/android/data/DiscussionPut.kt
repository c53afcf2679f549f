/*
 * Sends a part's bytes with its index, reports integer progress and returns a string.
 */
package com.dorvaren.android.data

interface DiscussionPut { suspend fun send(part: DiscussionPart, index: Int, data: ByteArray, progress: (Int) -> Unit): String }
