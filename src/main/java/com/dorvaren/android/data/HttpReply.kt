/*
 * Response holder; location gives the Location header, or an empty string when absent.
 */
package com.dorvaren.android.data

import okhttp3.Headers

data class HttpReply(
    val status: Int,
    val body: String,
    val headers: Headers = Headers.Builder().build(),
    val bytes: ByteArray? = null,
) {
    val location: String get() = headers["Location"].orEmpty()
}
