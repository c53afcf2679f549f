/*
 * Uploads one part of a discussion upload with a signed PUT and returns its ETag.
 * DiscussionContracts.signedPart supplies the headers to sign with, and the body streams the array
 * in 65,536-byte chunks while reporting progress. A success needs status 200 and a 32-hex-digit
 * ETag.
 */
package com.dorvaren.android.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody

import okio.BufferedSink

class PrivatePartPut(
    private val engine: HttpEngine = OkHttpEngine(),
    private val clock: () -> Long = System::currentTimeMillis
) : DiscussionPut {
    override suspend fun send(
        part: DiscussionPart,
        index: Int,
        data: ByteArray,
        progress: (Int) -> Unit
    ): String {
        val signed = DiscussionContracts.signedPart(part, index, data.size, clock())
        val body = object : RequestBody() {
            override fun contentLength(): Long = data.size.toLong()
            override fun contentType(): MediaType? {
                // The content type is taken from the signed headers, matched ignoring case, and
                // defaults to octet-stream.
                val value = signed.entries.firstOrNull { it.key.equals("content-type", true) }?.value
                    ?: "application/octet-stream"
                return value.toMediaType()
            }

            // Marked one-shot so OkHttp will not replay the body on a retry or redirect.
            override fun isOneShot(): Boolean = true

            override fun writeTo(sink: BufferedSink) {
                var offset = 0
                var reported = -1
                // Empty data skips the loop, so the division below never sees zero.
                while (offset < data.size) {
                    val count = minOf(65_536, data.size - offset)
                    sink.write(data, offset, count)
                    offset += count
                    // Progress fires at most once per whole percent. For 10,000,000 bytes, the
                    // first chunk gives 0 percent, which is reported because reported starts at
                    // -1.
                    val percent = offset * 100 / data.size
                    if (reported != percent) {
                        reported = percent
                        progress(offset)
                    }
                }
            }
        }
        var request = Request.Builder()
            .url(part.url)
            .put(body)
            .tag(HubTimeout::class.java, HubTimeout(120))
            .header("Cache-Control", "no-store")
        signed.forEach { (name, value) -> request = request.header(name, value) }
        val response = engine.exchange(request.build())
        if (response.status != 200) throw HubHttpException(response.status)
        val tag = response.headers["ETag"].orEmpty().trim().removeSurrounding("\"")
        require(tag.matches(Regex("[a-fA-F0-9]{32}"))) { "上传分片未确认，请重试" }
        // Cancellation is checked after the server has confirmed the part, so a cancelled caller
        // gets no final progress call and no tag.
        currentCoroutineContext().ensureActive()
        progress(data.size)
        return tag
    }
}
