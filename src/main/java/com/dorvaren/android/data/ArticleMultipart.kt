/*
 * Builds a one-shot multipart form body that sends plain form fields plus one to three media
 * files. Before building, each file is checked on the IO dispatcher against cancellation, owned()
 * and a size limit set by its MIME type. Each file part streams its source in 64 KiB chunks for as
 * long as the caller's job is active and owned() holds. Progress is reported across all parts
 * together, and each part then checks its byte count and SHA-256 hex digest against the file's
 * recorded size and checksum.
 */
package com.dorvaren.android.data

import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink

object ArticleMultipart {
    suspend fun body(
        fields: Map<String, String>,
        files: List<ManagedArticleFile>,
        owned: () -> Boolean,
        progress: (Int) -> Unit
    ): RequestBody {
        require(files.size in 1..3)
        // Captured here so writeTo, which runs outside this coroutine, can stop streaming once
        // this job is cancelled; the !! throws when no Job is in the context.
        val job = currentCoroutineContext()[Job]!!
        withContext(Dispatchers.IO) {
            files.forEach { file ->
                currentCoroutineContext().ensureActive(); check(owned())
                // Images may be up to 20 MiB, other media up to 100 MiB
                file.file.verify(); val limit = if (file.mime.startsWith("image/")) 20L shl 20 else 100L shl 20
                // Shifting left by 20 multiplies by 1,048,576, so the image limit is 20,971,520
                // bytes; zero-byte files fail this check.
                require(file.file.bytes in 1..limit); file.extension
            }
        }
        // One written counter is shared by every part, so progress covers the whole upload: with
        // parts of 300 and 700 bytes, 450 bytes written gives 45.
        val total = files.sumOf { it.file.bytes }; var written = 0L
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (key, value) -> builder.addFormDataPart(key, value) }
        files.forEachIndexed { index, file ->
            builder.addFormDataPart("media[]", "upload-${index + 1}.${file.extension}", object : RequestBody() {
                override fun contentType() = file.mime.toMediaType(); override fun contentLength() = file.file.bytes; override fun isOneShot() = true
                override fun writeTo(sink: BufferedSink) {
                    val digest = MessageDigest.getInstance("SHA-256"); var consumed = 0L
                    try {
                        file.file.source.open().use { input ->
                            val buffer = ByteArray(65536); var done = false
                            while (job.isActive && owned()) {
                                val read = input.read(buffer); if (read < 0) { done = true; break }
                                consumed += read; if (consumed > file.file.bytes) throw IOException("Selected source changed")
                                digest.update(buffer, 0, read); sink.write(buffer, 0, read); written += read
                                // Capped at 99, so this never reports 100 even when every byte has
                                // been written.
                                progress(minOf(99, (100 * written / total).toInt()))
                            }
                            // Reached when the loop ended because the job was cancelled or owned()
                            // turned false, rather than at end of stream.
                            if (!done) throw IOException("Upload interrupted")
                        }
                    } catch (e: IOException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other failure while opening or reading becomes an IOException that
                        // does not keep the original cause.
                        throw IOException("Selected source unavailable")
                    }
                    // Runs after the input is closed and catches a source that came up short or
                    // whose bytes no longer match the recorded checksum.
                    if (consumed != file.file.bytes || digest.digest().joinToString("") { "%02x".format(it) } != file.file.checksum) throw IOException("Selected source changed")
                }
            })
        }
        val delegate = builder.build()
        // The file parts stream from their sources once, so the whole body is one-shot
        return object : RequestBody() {
            override fun contentType() = delegate.contentType()
            override fun contentLength() = delegate.contentLength()
            override fun writeTo(sink: BufferedSink) = delegate.writeTo(sink)
            override fun isOneShot() = true
        }
    }
}
