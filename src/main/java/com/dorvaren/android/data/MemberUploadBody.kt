/*
 * Sends a MemberUpload's in-memory bytes as an OkHttp request body, using its mime string as the
 * content type and its byte count as the length.
 */
package com.dorvaren.android.data

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class MemberUploadBody(
    private val upload: MemberUpload,
) : RequestBody() {

    override fun contentType(): MediaType? {
        return upload.mime.toMediaType()
    }

    override fun contentLength(): Long {
        return upload.data.size.toLong()
    }

    override fun writeTo(sink: BufferedSink) {
        // Write the payload in chunks of at most 64 KiB.
        var offset = 0
        while (offset < upload.data.size) {
            // A 150,000-byte payload goes out as 65,536, 65,536 and 18,928 bytes.
            val count = minOf(65_536, upload.data.size - offset)
            sink.write(upload.data, offset, count)
            offset += count
        }
    }
}
