/*
 * Functional interface, so a lambda returning an InputStream can implement it.
 */
package com.dorvaren.android.data

import java.io.InputStream

fun interface DiscussionSource {
    fun open(): InputStream
}
