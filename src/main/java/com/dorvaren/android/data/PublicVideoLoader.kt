/*
 * Returns a local file for a video URL, reading the cache first and otherwise downloading over
 * OkHttp with redirects turned off. cached checks the URL against the cache, then prunes and reads
 * on the IO dispatcher. local calls it first and, only on a miss, enqueues an asynchronous request
 * whose callback resumes the suspended caller. A response reaches the cache only if it passes the
 * status, cookie, Cache-Control, length and type checks; failures and rejections give null.
 */
package com.dorvaren.android.data

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PublicVideoLoader(internal val cache: PublicVideoCache) {
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .addInterceptor(LocalServer)
        .build()
    suspend fun cached(url: String): File? {
        // Throws IllegalArgumentException when the cache rejects the URL, and local inherits this
        // before any network call.
        require(cache.allowed(url))
        return withContext(Dispatchers.IO) { cache.prune(); cache.read(url) }
    }
    suspend fun local(url: String): File? {
        cached(url)?.let { return it }
        return suspendCancellableCoroutine { cont ->
            val call = client.newCall(
                Request.Builder().url(url)
                    .header("Accept", "video/*,application/octet-stream").build()
            )
            // Cancelling the coroutine cancels the HTTP call, whose onFailure then finds the
            // continuation inactive and does not resume it.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (cont.isActive) cont.resume(null)
                }
                override fun onResponse(call: Call, response: Response) {
                    // Exceptions from reading the body or writing the cache become null here, so
                    // they still reach the resume below.
                    val result = runCatching {
                        response.use { current ->
                            val body = current.body ?: return@use null
                            // A value like "video/mp4; codecs=x" becomes "video/mp4"; a missing
                            // header becomes empty and fails the type check.
                            val type = current.header("Content-Type").orEmpty()
                                .substringBefore(';')
                            val policy = current.header("Cache-Control").orEmpty()
                            // A 302 is rejected here because redirects are not followed, as are a
                            // 304 and any response that sets a cookie.
                            if (current.code != 200 || current.header("Set-Cookie") != null) return@use null
                            // Only store public, size-accepted video payloads
                            if (policy.contains("no-store", true) ||
                                policy.contains("private", true) ||
                                !cache.acceptsLength(body.contentLength()) ||
                                !type.startsWith("video/") &&
                                type != "application/octet-stream"
                            ) return@use null
                            body.byteStream().use {
                                // The result is whatever write returns, and cont.isActive is
                                // passed in so write can see a cancellation.
                                cache.write(url, it) { cont.isActive }
                            }
                        }
                    }.getOrNull()
                    if (cont.isActive) cont.resume(result)
                }
            })
        }
    }
}
