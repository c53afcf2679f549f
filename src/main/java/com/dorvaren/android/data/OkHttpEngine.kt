/*
 * Adapts OkHttp's callback API to the suspending HttpEngine. Each exchange derives a client from
 * the shared one with call, read and write timeouts taken from the request's HubTimeout tag. It
 * then enqueues the call and resumes the coroutine with an HttpReply or the failure. The shared
 * client never follows redirects, connects within 20 seconds and sends every request through
 * LocalServer.
 */
package com.dorvaren.android.data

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

/**
 * The default [HttpEngine]: OkHttp, never following redirects, since callers read 302/303 and
 * Location themselves. A [HubTimeout] tag bounds the whole call; untagged calls get 25 seconds.
 */
class OkHttpEngine(private val client: OkHttpClient = shared) : HttpEngine {
    override suspend fun exchange(request: Request): HttpReply {
        // An untagged request gets 25 seconds for the whole call and for each read and write.
        val seconds = request.tag(HubTimeout::class.java)?.seconds ?: 25L
        val call = client.newBuilder().callTimeout(seconds, TimeUnit.SECONDS).readTimeout(seconds, TimeUnit.SECONDS)
            .writeTimeout(seconds, TimeUnit.SECONDS).build().newCall(request)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    // The body is read whole and decoded with its declared charset, or UTF-8 by
                    // default. A read error resumes with that exception, and use closes the
                    // response either way.
                    val reply = runCatching {
                        response.use {
                            val bytes = it.body?.bytes() ?: ByteArray(0)
                            val charset = it.body?.contentType()?.charset() ?: Charsets.UTF_8
                            HttpReply(it.code, String(bytes, charset), it.headers, bytes)
                        }
                    }
                    reply.onSuccess(continuation::resume).onFailure(continuation::resumeWithException)
                }
            })
        }
    }

    private companion object {
        /**
         * Clients made with newBuilder share this client's connection pool and dispatcher.
         */
        val shared: OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(LocalServer)
            .build()
    }
}
