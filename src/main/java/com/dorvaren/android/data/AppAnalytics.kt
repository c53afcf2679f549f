/*
 * Keeps analytics events in a JSON file in app storage and uploads them in batches, but only after
 * the user has made a consent decision and allowed it. record validates an event, appends it and
 * then calls flush. flush starts one background job that drains the queue 25 events at a time and
 * removes only acknowledged ids. resume and pause track foreground sessions and emit session
 * events. consent bumps a generation counter, so an upload begun under an earlier decision stops
 * before touching the queue.
 */
package com.dorvaren.android.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Consent-gated, bounded local event queue that is uploaded in batches. */
class AppAnalytics(context: Context, private val engine: HttpEngine = OkHttpEngine()) {
    private val prefs = context.getSharedPreferences("app-operations", Context.MODE_PRIVATE)
    var language = "zh"
    /**
     * started holds elapsedRealtime at session start, with 0 meaning no timed session; lastEnd
     * holds the time of the last pause, with 0 meaning none yet.
     */
    private var session = UUID.randomUUID().toString(); private var started = 0L; private var lastEnd = 0L
    /**
     * Incremented on each consent call; an upload job compares it with the value captured at
     * launch and quits on any change.
     */
    private var generation = 0
    private var foreground = false
    private val file = File(context.filesDir, "app-events.json"); private var upload: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val requested get() = prefs.getBoolean("analytics-requested", true)
    val decisionMade get() = prefs.getBoolean("analytics-decided", false)
    /**
     * All three flags must be true; before any consent call nothing is recorded or uploaded.
     */
    val enabled get() = decisionMade && requested && prefs.getBoolean("analytics-consent", false)
    /**
     * Routes AnalyticsEvents.record calls into this instance.
     */
    init { AnalyticsEvents.sink = { name, properties -> record(name, properties) } }

    @Synchronized
    fun consent(allow: Boolean) {
        // Running this under the lock means an upload cannot write the queue back after it is
        // deleted below.
        generation += 1; upload?.cancel(); upload = null
        // Any consent decision clears the install id and the local queue.
        prefs.edit().putBoolean("analytics-decided", true)
            .putBoolean("analytics-requested", allow).putBoolean("analytics-consent", allow)
            .remove("install-id").remove("first-open").commit()
        // The temporary file left by an interrupted write is removed too.
        file.delete(); File("${file.path}.tmp").delete()
        // commit is synchronous, so enabled already reflects the new choice when record runs here.
        if (allow) {
            session = UUID.randomUUID().toString()
            record("first_open")
            prefs.edit().putBoolean("first-open", true).apply()
            if (foreground) {
                started = SystemClock.elapsedRealtime()
                record("session_start")
            }
        }
    }

    /**
     * Any read or parse error yields an empty list, and a file over 1,000,000 bytes is treated as
     * empty; events older than 604,800 seconds are dropped and only the newest 500 kept.
     */
    private fun read(): List<JSONObject> = runCatching {
        JSONArray(if (file.length() <= 1_000_000) file.readText() else "[]").let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
                .filter { it.optLong("occurred_at") >= System.currentTimeMillis() / 1000 - 604800 }
                .takeLast(500)
        }
    }.getOrDefault(emptyList())

    private fun write(rows: List<JSONObject>) {
        // Write to a temporary file first, then rename it over the queue.
        val temporary = File("${file.path}.tmp")
        temporary.writeText(JSONArray(rows).toString())
        // A failed rename throws, which record swallows and flush treats as a failed attempt.
        check(temporary.renameTo(file))
    }
    private val fields = setOf("kind", "content_id", "ad_id", "duration_ms", "route", "stage", "code", "source", "sample_rate")

    @Synchronized
    fun record(name: String, properties: Map<String, Any?> = emptyMap()) {
        if (!enabled || !Regex("[a-z_]{1,40}").matches(name) || properties.keys.any { it !in fields }) return
        // Values must be Int or Long in 0..86,400,000, or matching strings; null, Double or
        // Boolean drops the whole event.
        if (properties.values.any { value -> when (value) { is Int -> value !in 0..86_400_000; is Long -> value !in 0L..86_400_000L; is String -> !Regex("[a-zA-Z0-9_.:-]{1,80}").matches(value); else -> true } }) return
        // consent removes this id, so each new grant gets a fresh one.
        val install = prefs.getString("install-id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("install-id", it).commit() }
        val event = JSONObject().put("event_id", UUID.randomUUID().toString()).put("install_id", install)
            .put("session_id", session).put("name", name).put("occurred_at", System.currentTimeMillis() / 1000)
            .put("version_code", 39).put("version_name", "0.4.28")
            .put("channel", "website").put("language", language).put("sdk", Build.VERSION.SDK_INT)
            .put("test_mode", false).put("properties", JSONObject(properties))
        runCatching { write((read() + event).takeLast(500)) }
        flush()
    }

    @Synchronized
    fun resume() {
        if (foreground) return; foreground = true
        val now = SystemClock.elapsedRealtime()
        // Example: pause at 1,000,000 ms and resume at 2,000,000 ms is under 1,800,000 ms, so the
        // session id is kept; the first resume always opens a new session.
        if (lastEnd != 0L && now - lastEnd < 1_800_000) started = now else { session = UUID.randomUUID().toString(); started = now; record("session_start") }
        if (enabled) {
            // A missing last-version defaults to 39, so fresh installs never report upgrade_open.
            val old = prefs.getInt("last-version", 39); if (old < 39) record("upgrade_open")
            prefs.edit().putInt("last-version", 39).apply()
        }
        flush()
    }

    @Synchronized
    fun pause() {
        if (!foreground) return; foreground = false; lastEnd = SystemClock.elapsedRealtime()
        // Clamping keeps the duration inside the range record accepts.
        if (started > 0) record("session_end", mapOf("duration_ms" to (lastEnd - started).coerceIn(0, 86_400_000)))
        started = 0
    }

    @Synchronized
    fun flush() {
        // At most one upload job runs; an active one picks up newly appended events.
        if (!enabled || upload?.isActive == true) return
        val epoch = generation
        upload = scope.launch {
            var attempt = 0
            // Six consecutive failures end the job until the next flush.
            while (isActive && attempt < 6) {
                val batch = synchronized(this@AppAnalytics) {
                    if (!enabled || epoch != generation) return@launch
                    read().take(25)
                }
                if (batch.isEmpty()) return@launch
                try {
                    val request = Request.Builder().url("$ORIGIN/native/app-operations/")
                        .post(JSONObject().put("events", JSONArray(batch)).toString().toRequestBody("application/json".toMediaType())).build()
                    val response = engine.exchange(request)
                    if (response.status !in 200..299) throw IOException("Analytics unavailable")
                    val ack = JSONObject(response.body).getJSONArray("acknowledged")
                    val acknowledged = (0 until ack.length()).map(ack::getString).toSet()
                    val sent = batch.map { it.getString("event_id") }.toSet()
                    // Any mismatch is treated like a failed request and retried later.
                    check(acknowledged == sent)
                    // The file is re-read so that events appended during the request survive.
                    synchronized(this@AppAnalytics) {
                        if (!enabled || epoch != generation) return@launch
                        write(read().filterNot { it.getString("event_id") in acknowledged })
                    }
                    // Success resets the backoff and continues with the next batch.
                    attempt = 0
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation from consent or close ends the job instead of
                    // being retried.
                    throw e
                } catch (e: Exception) {
                    // Delays run 30, 60, 120, 240 and 480 seconds, then 960 capped to 900.
                    delay(minOf(30_000L shl attempt, 900_000L))
                    attempt += 1
                }
            }
        }
    }

    /**
     * Jobs launched on this scope afterwards are cancelled at once.
     */
    fun close() { scope.cancel() }
}
