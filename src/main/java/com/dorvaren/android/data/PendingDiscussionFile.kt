/*
 * Captures a user-picked image or MP4 from a DiscussionSource, recording its sniffed MIME type,
 * length and SHA-256 hex checksum, and later re-reads it for upload. select reads the source once
 * to build the instance. verify re-reads it and throws if the length or hash no longer match.
 * eachChunk streams fixed-size parts from a 1-based index, so an upload can resume mid-file. Each
 * pass opens a fresh stream through source.open() and checks for coroutine cancellation between
 * reads, and partBytes drives both the part count and the offsets in eachChunk.
 */
package com.dorvaren.android.data

import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class PendingDiscussionFile(
    val source: DiscussionSource,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    val clientKey: String,
) {
    var token: String = ""
    var partBytes = 1024 * 1024
    val etags = mutableListOf<String>()
    var objectIdentity = ""

    /**
     * Keeps the source, checksum and client key out of logs and string templates.
     */
    override fun toString(): String = "PendingDiscussionFile(private)"

    suspend fun verify() {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        source.open().use { stream ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                // Checking for cancellation before each read of up to 1 MiB lets a cancelled job
                // stop partway through a file.
                currentCoroutineContext().ensureActive()
                val read = stream.read(buffer)
                if (read < 0) break
                total += read
                // Fails as soon as the stream yields more bytes than select recorded, rather than
                // hashing a grown file to its end.
                require(total <= bytes) { "文件已变化，请重新选择" }
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(total == bytes && actual == checksum) { "文件已变化，请重新选择" }
    }

    suspend fun eachChunk(
        first: Int,
        consume: suspend (Int, ByteArray) -> Unit,
    ) {
        // Ceiling division: 2.5 MiB with 1 MiB parts gives 3 parts.
        val total = ((bytes + partBytes - 1) / partBytes).toInt()
        // A first value of total + 1 means every part is done, so the method returns without
        // opening the source.
        require(first in 1..total + 1)
        if (first > total) return
        var skipped = (first - 1L) * partBytes
        source.open().use { source ->
            val skipBuffer = ByteArray(64 * 1024)
            while (skipped > 0) {
                currentCoroutineContext().ensureActive()
                val skipCount = try {
                    source.skip(skipped)
                } catch (error: IOException) {
                    0L
                }
                // A negative skip result, or one larger than requested, would throw the offset
                // off, so it is rejected.
                require(skipCount in 0..skipped)
                if (skipCount > 0) {
                    skipped -= skipCount
                    continue
                }
                // skip() made no progress, so consume the bytes by reading them instead
                val fallbackRead = source.read(
                    skipBuffer,
                    0,
                    minOf(skipBuffer.size.toLong(), skipped).toInt(),
                )
                require(fallbackRead > 0) { "文件读取不完整，请重新选择" }
                skipped -= fallbackRead
            }
            for (index in first..total) {
                // Only the last part can be shorter: in the 2.5 MiB example, part 3 is 2.5 − 2 =
                // 0.5 MiB.
                val size = minOf(partBytes.toLong(), bytes - (index - 1L) * partBytes).toInt()
                val buffer = ByteArray(size)
                var offset = 0
                while (offset < size) {
                    currentCoroutineContext().ensureActive()
                    val read = source.read(buffer, offset, size - offset)
                    // An early end of stream means the file shrank after select measured it.
                    require(read > 0) { "文件读取不完整，请重新选择" }
                    offset += read
                }
                consume(index, buffer)
            }
        }
    }

    companion object {
        suspend fun select(
            source: DiscussionSource,
            video: Boolean,
            clientKey: String = UUID.randomUUID().toString().replace("-", ""),
        ): PendingDiscussionFile {
            // The default key, a UUID with its hyphens removed, is 32 lowercase hex digits and
            // passes this check.
            require(clientKey.matches(Regex("[a-f0-9]{32}")))
            val digest = MessageDigest.getInstance("SHA-256")
            var mime = ""
            var bytes = 0L
            source.open().use { stream ->
                val header = ByteArray(12)
                var read = 0
                while (read < header.size) {
                    currentCoroutineContext().ensureActive()
                    val next = stream.read(header, read, header.size - read)
                    if (next <= 0) break
                    read += next
                }
                mime = when {
                    // Inputs shorter than the 12-byte header are rejected before any signature is
                    // compared.
                    read < 12 -> throw IllegalArgumentException("文件格式无效")
                    magic(header, 0xff, 0xd8, 0xff) -> "image/jpeg"
                    magic(header, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) -> "image/png"
                    magic(header, 0x52, 0x49, 0x46, 0x46) && String(
                        header,
                        8,
                        4,
                        Charsets.US_ASCII,
                    ) == "WEBP" -> "image/webp"
                    String(header, 4, 4, Charsets.US_ASCII) == "ftyp" -> "video/mp4"
                    else -> error("请选择支持的图片或MP4视频")
                }
                // The caller's video flag must agree with the sniffed type, so an image cannot be
                // passed off as a video or the reverse.
                require(video == (mime == "video/mp4"))
                // The header is read outside the main loop, so it is hashed and counted here to
                // keep the checksum and length over the whole file.
                digest.update(header)
                bytes = read.toLong()
                val buffer = ByteArray(1024 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val count = stream.read(buffer)
                    if (count < 0) break
                    bytes += count
                    // The limit is 100 MiB for video and 20 MiB for images, checked as bytes
                    // arrive, so reading stops as soon as the limit is passed.
                    require(bytes <= if (video) 100L * 1024 * 1024 else 20L * 1024 * 1024) {
                        "文件超过上传大小限制"
                    }
                    digest.update(buffer, 0, count)
                }
            }
            require(bytes > 0)
            return PendingDiscussionFile(
                source = source,
                mime = mime,
                bytes = bytes,
                checksum = digest.digest().joinToString("") { "%02x".format(it) },
                clientKey = clientKey,
            )
        }

        // True when the header starts with the given unsigned byte values
        private fun magic(header: ByteArray, vararg values: Int) =
            values.indices.all { header[it].toInt() and 0xff == values[it] }
    }
}
