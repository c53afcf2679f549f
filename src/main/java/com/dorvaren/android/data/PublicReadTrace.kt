/*
 * Logs how long a public read took under a short URL hash, and sends about one read in ten to
 * analytics.
 */
package com.dorvaren.android.data

import android.util.Log
import java.security.MessageDigest
import kotlin.random.Random

internal object PublicReadTrace {
    fun record(kind: String, url: String, source: String, started: Long) {
        // The first 6 digest bytes give a 12-character hex key, so the URL itself isn't logged.
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
        Log.i(
            "DorvarenPublicRead",
            "kind=$kind key=$key source=$source elapsedMs=${(System.nanoTime() - started) / 1_000_000}",
        )
        // One draw gates both events, so a sampled disk hit also gets its timing. A `sample_rate`
        // of 10 lets counts be scaled back up.
        val sampled = Random.nextInt(10) == 0
        if (sampled) AnalyticsEvents.record("detail_timing", mapOf(
            "kind" to kind,
            "source" to source,
            "duration_ms" to ((System.nanoTime() - started) / 1_000_000).coerceIn(0L, 86_400_000L),
            "sample_rate" to 10,
        ))
        // `started` must come from `System.nanoTime`; the duration above is clamped to 0 to one
        // day in milliseconds.
        if (sampled && source == "disk") AnalyticsEvents.record("cache_hit", mapOf("kind" to kind, "sample_rate" to 10))
    }
}
