/*
 * Wraps a multipart body so that writing it reports percent progress through
 * ProgressForwardingSink, with fresh counters for each writeTo() call.
 */
package com.dorvaren.android.data

import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

internal class ProgressRequestBody(
    private val delegate: MultipartBody,
    private val progress: (Int) -> Unit,
) : RequestBody() {
    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val sent = Ref.LongRef()
        // Starting at -1 makes the first write report even when it only reaches 0%.
        val lastPercent = Ref.IntRef().apply { element = -1 }
        val counting =
            ProgressForwardingSink(sink, sent, total, lastPercent, progress).buffer()
        delegate.writeTo(counting)
        // Pushes bytes still held in the buffer into the counting sink, so the final percentages
        // are reported.
        counting.flush()
    }

    override fun isOneShot(): Boolean {
        return true
    }
}
