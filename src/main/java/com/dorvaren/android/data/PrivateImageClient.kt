/*
 * Fetches a private image only after PrivateMedia confirms the URL is a live signed link that is
 * not a video, and returns the body only for status 200.
 */
package com.dorvaren.android.data

import okhttp3.Request

class PrivateImageClient(
    private val engine: HttpEngine = OkHttpEngine(),
    private val clock: () -> Long = System::currentTimeMillis
) {
    suspend fun image(url: String): ByteArray {
        PrivateMedia.live(url, clock())
        PrivateMedia.image(url)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "image/*")
            .header("Cache-Control", "no-store")
            .build()
        val response = engine.exchange(request)
        if (response.status != 200) throw HubHttpException(response.status)
        val bytes = checkNotNull(response.bytes) { "图片响应无效" }
        // Empty bodies and bodies over 2,500,000 bytes fail with IllegalArgumentException.
        require(bytes.size in 1..2_500_000)
        return bytes
    }
}
