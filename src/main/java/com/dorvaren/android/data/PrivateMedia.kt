/*
 * Checks signed storage links for private media and derives when they expire. url() is the shared
 * check that the other three functions call first, expiry() returns epoch milliseconds from either
 * of two signature forms, and live() tests that moment against a clock.
 */
package com.dorvaren.android.data

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import okhttp3.HttpUrl.Companion.toHttpUrl

object PrivateMedia {
    /**
     * Path is a four-digit and a two-digit folder, then a 32-character lowercase hex name with one
     * of four extensions.
     */
    private val path = Regex(
        "^/swy/hub/media/[0-9]{4}/[0-9]{2}/[a-f0-9]{32}\\.(jpg|png|webp|mp4)$"
    )

    fun url(raw: String): String {
        require(raw.length in 1..6_000 && !Regex("[\\s\\\\#\\u0000-\\u001F]").containsMatchIn(raw))
        val url = raw.toHttpUrl()
        require(url.scheme == "https" && url.port == 443 && url.username.isEmpty() &&
            url.password.isEmpty() && url.fragment == null)
        require(url.host.matches(Regex("[a-z0-9][a-z0-9-]*\\.oss-[a-z0-9-]+\\.aliyuncs\\.com")))
        require(path.matches(url.encodedPath) && url.query != null)
        // A repeated parameter, such as two Expires values, is rejected, so each lookup in
        // expiry() sees exactly one value.
        url.queryParameterNames.forEach { require(url.queryParameterValues(it).size == 1) }
        return raw
    }

    fun expiry(raw: String): Long {
        val url = url(raw).toHttpUrl()
        // "Expires" carries absolute epoch seconds; otherwise the signing date plus its lifetime applies
        return url.queryParameter("Expires")?.let {
            require(it.matches(Regex("[0-9]{10,12}")))
            require(!url.queryParameter("Signature").isNullOrBlank() &&
                !url.queryParameter("OSSAccessKeyId").isNullOrBlank())
            Math.multiplyExact(it.toLong(), 1_000)
        } ?: run {
            val date = checkNotNull(url.queryParameter("x-oss-date")) { "签名有效期无效" }
            val expires = checkNotNull(url.queryParameter("x-oss-expires")?.toLongOrNull()) { "签名有效期无效" }
            require(expires in 1..3_600)
            val start = Instant.from(
                DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                    .withZone(ZoneOffset.UTC).parse(date)
            ).toEpochMilli()
            require(!url.queryParameter("x-oss-signature").isNullOrBlank())
            Math.addExact(start, expires * 1_000)
        }
    }

    fun live(raw: String, now: Long = System.currentTimeMillis()): String {
        val expiry = expiry(raw)
        // Example: with now = 0, an expiry of 1,000 fails and 3,660,000 passes, one minute above
        // the 3,600-second signing limit.
        require(expiry > now + 1_000L && expiry <= now + 3_660_000L) { "签名已过期或有效期无效，请重新读取" }
        return raw
    }

    fun image(raw: String): String {
        // Empty input is returned as empty instead of failing URL validation.
        if (raw.isEmpty()) return ""
        val value = url(raw)
        require(!value.toHttpUrl().encodedPath.endsWith(".mp4"))
        return value
    }
}
