/*
 * Keeps the HTML of public article pages on disk, one JSON file per URL holding the URL, its
 * creation time and the HTML. write saves through a temporary file and then prunes by count and
 * size only. read drops entries that are mismatched or expired and refreshes the file's
 * modification time. Because prune keeps the newest modification times first, that refresh acts as
 * least-recently-used ordering. Every public method synchronizes on the instance, and the injected
 * clock drives all age checks.
 */
package com.dorvaren.android.data

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class PublicArticleCache(
    private val directory: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val capacity: Long = 32L * 1024L * 1024L
) {
    /**
     * Seven days in milliseconds, 604,800,000, measured from "created".
     */
    private val ttl = 7L * 24L * 60L * 60L * 1000L
    /**
     * Entries younger than ten minutes are reported with fresh set to true.
     */
    private val recheck = 10L * 60L * 1000L

    // Only public article pages are cached.
    private fun permitted(url: String) = url.matches(Regex(
        """^${Regex.escape(ORIGIN)}/(?:zh|en)/(?:articles/\d+/|company/\d+/articles/\d+/|health/posts/\d+/)$"""
    ))

    /**
     * File names are the 64-character lowercase hex SHA-256 of the URL.
     */
    private fun path(url: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(directory, "$digest.json")
    }

    @Synchronized
    fun read(url: String): Cached? {
        if (!permitted(url)) return null
        return runCatching {
            val file = path(url)
            // This return exits read itself, not just the runCatching block; any parse failure
            // also yields null.
            if (!file.exists() || file.length() > 4L * 1024L * 1024L) return null
            val json = JSONObject(file.readText())
            val age = clock() - json.getLong("created")
            // An entry whose stored URL differs, or whose age is negative or at least ttl, is
            // deleted before null is returned.
            if (json.getString("url") != url || age < 0L || age >= ttl) {
                file.delete()
                return null
            }
            file.setLastModified(clock())
            Cached(json.getString("html"), age < recheck)
        }.getOrNull()
    }

    @Synchronized
    fun write(url: String, html: String) {
        // HTML over 2,500,000 UTF-8 bytes is silently not cached.
        if (!permitted(url) || html.toByteArray(Charsets.UTF_8).size > 2_500_000) return
        directory.mkdirs()
        val file = path(url)
        val temporary = File(directory, file.name + ".tmp")
        temporary.writeText(JSONObject()
            .put("url", url).put("created", clock()).put("html", html).toString())
        // Copy the contents over when the rename fails.
        if (!temporary.renameTo(file)) {
            file.writeBytes(temporary.readBytes())
            // If the temporary file cannot be deleted, this throws IllegalStateException after the
            // copy has already been written.
            check(temporary.delete())
        }
        file.setLastModified(clock())
        // Passing false skips JSON parsing, so only the count and size limits apply here.
        prune(false)
    }

    @Synchronized
    fun prune(checkExpiry: Boolean = true) {
        // Leftover temporary files older than five minutes are dropped.
        directory.listFiles { file ->
            file.extension == "tmp" && clock() - file.lastModified() > 300_000L
        }?.forEach { it.delete() }
        var total = 0L
        // Most recently used entries are kept first, up to the count and size limits.
        directory.listFiles { file -> file.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            ?.forEachIndexed { count, file ->
                val expired = checkExpiry && runCatching {
                    val json = JSONObject(file.readText())
                    !permitted(json.getString("url")) ||
                        (clock() - json.getLong("created")) !in 0L until ttl
                }.getOrElse { true }
                // The 1025th newest file (count 1024) is always deleted. A file that would push
                // total past capacity is deleted, but a smaller, older file can still fit
                // afterwards.
                if (expired || count >= 1024 || total + file.length() > capacity)
                    file.delete() else total += file.length()
            }
    }

    @Synchronized
    fun remove(url: String) {
        if (permitted(url)) path(url).delete()
    }

    data class Cached(val html: String, val fresh: Boolean)
}
