package com.dorvaren.android.data

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class PublicImageInterceptor(private val cache: PublicImageCache) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        if (!publicImageCacheUrl(url) || request.header("Cookie") != null || request.header("Authorization") != null) return chain.proceed(request)
        cache.read(url)?.let { image ->
            return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("Public image cache")
                .body(image.bytes.toResponseBody(image.mime.toMediaTypeOrNull())).build()
        }
        val response = chain.proceed(request)
        if (response.code == 404 || response.code == 410) cache.remove(url)
        val body = response.body ?: return response
        val mime = body.contentType()?.toString().orEmpty()
        if (response.code != 200 || !mime.startsWith("image/") || body.contentLength() > 4L * 1024 * 1024) return response
        val cacheControl = response.header("Cache-Control").orEmpty()
        if (cacheControl.contains("no-store", true) || cacheControl.contains("private", true) || response.header("Set-Cookie") != null) return response
        // Buffer one byte past the limit so oversized bodies are detected without consuming them
        val source = body.source()
        source.request(4L * 1024 * 1024 + 1)
        if (source.buffer.size <= 4L * 1024 * 1024) {
            val bytes = source.buffer.clone().readByteArray()
            runCatching { cache.write(url, bytes, mime) }
        }
        return response
    }
}
