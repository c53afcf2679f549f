/*
 * Downloads a private MP4 preview into a new temp file and hands the file to a suspended caller.
 * The OkHttp callback copies the body off the caller's thread and checks the coroutine on each
 * chunk. It resumes with the file or with one generic IOException. Any failure or cancellation
 * deletes the partial file, while on success the file stays in directory for the caller.
 */
package com.dorvaren.android.ui

import com.dorvaren.android.data.LocalServer
import com.dorvaren.android.data.PrivateMedia

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PrivateVideoPreviewLoader(private val directory: File) {
    /**
     * Redirects and retries are off, so a 3xx reply fails the status check below; the call timeout
     * bounds the whole download at 150 seconds.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(LocalServer)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .addInterceptor(LocalServer)
        .build()

    suspend fun download(url: String): File = suspendCancellableCoroutine { continuation ->
        PrivateMedia.live(url)
        // Only the path is checked, so "/v/a.mp4?t=1" passes; this throws before any file is
        // created.
        require(url.substringBefore('?').endsWith(".mp4"))
        directory.mkdirs()
        val file = File.createTempFile("preview-", ".mp4", directory)
        val call = client.newCall(Request.Builder().url(url).header("Cache-Control", "no-store").build())
        // Cancelling the coroutine aborts the request and removes the temp file.
        continuation.invokeOnCancellation { call.cancel(); file.delete() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                file.delete(); if (continuation.isActive) continuation.resumeWithException(IOException("Private preview unavailable"))
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        val body = it.body
                        // Previews are capped at 100 MiB.
                        require(it.code == 200 && body != null && body.contentLength() <= 100L * 1024L * 1024L)
                        body.byteStream().use { input -> file.outputStream().use { output ->
                            val buffer = ByteArray(65_536); var total = 0L
                            while (true) {
                                if (!continuation.isActive) throw IOException("Cancelled")
                                val read = input.read(buffer); if (read < 0) break
                                total += read; require(total <= 100L * 1024L * 1024L); output.write(buffer, 0, read)
                            }
                            require(total > 0)
                        }}
                    }
                    // If cancelled after the copy, the finished file is deleted rather than left
                    // behind.
                    if (continuation.isActive) continuation.resume(file) else file.delete()
                } catch (_: Exception) {
                    file.delete(); if (continuation.isActive) continuation.resumeWithException(IOException("Private preview unavailable"))
                }
            }
        })
    }
}
