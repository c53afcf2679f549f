/*
 * Keeps a disk cache of downloaded videos, with each URL stored as a data file plus a JSON sidecar
 * holding the URL and its creation time. write streams a download into a temp file, checks its
 * size and header, then moves it into place and prunes. read returns a cached file only while its
 * entry is still valid, and refreshes the sidecar's timestamp. prune uses those timestamps as a
 * recency order, so reads decide which entries survive eviction.
 */
package com.dorvaren.android.data

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * capacity caps the whole cache at 96 MiB and maximum caps one file at 24 MiB.
 */
class PublicVideoCache(private val directory: File, private val clock: () -> Long = { System.currentTimeMillis() },
    private val capacity: Long = 96L * 1_048_576, private val maximum: Long = 24L * 1_048_576) {
    private val ttl = 7L * 24 * 60 * 60 * 1000
    // Only URLs that BusinessUrls.asset returns unchanged, with no query string and ending in mp4,
    // m4v or webm in any case, can be cached.
    fun allowed(url: String) = url.isNotEmpty() && BusinessUrls.asset(url) == url && !url.contains('?') &&
        Regex("\\.(mp4|m4v|webm)$", RegexOption.IGNORE_CASE).containsMatchIn(url)
    // File names are the 64-character hex SHA-256 of the URL, so any URL maps to a safe,
    // fixed-length name.
    private fun stem(url: String): String = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun meta(url: String) = File(directory, stem(url) + ".json")
    private fun data(url: String) = File(directory, stem(url) + if (url.endsWith(".webm", true)) ".webm" else ".mp4")
    // Accepts files starting with the EBML (WebM) magic or carrying an MP4 "ftyp" box.
    private fun isVideo(file: File) = runCatching { val header = ByteArray(12); file.inputStream().use { if (it.read(header) < 8) return@runCatching false }
        ((header[0].toInt() and 0xff) == 0x1a && (header[1].toInt() and 0xff) == 0x45 && (header[2].toInt() and 0xff) == 0xdf && (header[3].toInt() and 0xff) == 0xa3) || String(header.copyOfRange(4, 8), Charsets.US_ASCII) == "ftyp"
    }.getOrDefault(false)
    @Synchronized fun read(url: String): File? {
        if (!allowed(url)) return null; return try { val metaFile = meta(url); val dataFile = data(url)
        if (!metaFile.isFile || !dataFile.isFile) return null; val json = JSONObject(metaFile.readText())
        val age = clock() - json.getLong("created")
        // A negative age, as after the clock moves backwards, counts as expired, and any invalid
        // entry is deleted at once.
        if (json.getString("url") != url || age < 0 || age >= ttl || dataFile.length() > maximum || !isVideo(dataFile)) { metaFile.delete(); dataFile.delete(); return null }
        metaFile.setLastModified(clock()); dataFile } catch (e: Exception) { null }
    }
    fun write(url: String, input: InputStream, active: () -> Boolean = { true }): File? {
        if (!allowed(url)) return null; directory.mkdirs(); val partial = File.createTempFile(stem(url), ".tmp", directory)
        // Going past maximum drops the download mid-stream, and the finally block removes the
        // partial file.
        try { var bytes = 0L; partial.outputStream().use { output -> val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (active()) { val count = input.read(buffer); if (count < 0) break; bytes += count; if (bytes > maximum) return null; output.write(buffer, 0, count) } }
            if (!active() || !isVideo(partial)) return null
            return synchronized(this) { val target = data(url); if (!partial.renameTo(target)) { target.writeBytes(partial.readBytes()); partial.delete() }
                meta(url).writeText(JSONObject().put("url", url).put("created", clock()).toString())
                // The new sidecar is the newest, so prune ranks it first with a running total of
                // 0, and since 24 MiB is at most 96 MiB it is always kept.
                meta(url).setLastModified(clock()); prune(); target.takeIf { it.isFile } }
        } finally { partial.delete() }
    }
    // Removes stale orphaned downloads, then keeps the most recently used entries within the age, count and size limits.
    @Synchronized fun prune() {
        // The five-minute grace spares temp files of downloads still in progress.
        directory.listFiles { file -> file.extension in listOf("tmp", "mp4", "webm") }?.filter { clock() - it.lastModified() > 300_000 && (it.extension == "tmp" || !File(directory, it.nameWithoutExtension + ".json").exists()) }?.forEach(File::delete)
        val entries = directory.listFiles { file -> file.extension == "json" }?.sortedByDescending(File::lastModified) ?: return
        var total = 0L
        entries.forEachIndexed { index, metaFile -> val json = runCatching { JSONObject(metaFile.readText()) }.getOrNull(); val url = json?.optString("url").orEmpty()
            if (!allowed(url)) { metaFile.delete(); return@forEachIndexed }
            val dataFile = data(url); val age = clock() - (json?.optLong("created") ?: 0L)
            // Entries are kept newest first up to 128; with sizes 24, 24, 24, 20 and 10 MiB the
            // running total reaches 92, the 10 MiB entry would make 102 and is dropped, yet a
            // later 4 MiB entry still fits.
            if (age < 0 || age >= ttl || index >= 128 || !dataFile.isFile || total + dataFile.length() > capacity) { metaFile.delete(); dataFile.delete() } else total += dataFile.length() }
    }
    fun acceptsLength(bytes: Long) = bytes <= maximum
}
