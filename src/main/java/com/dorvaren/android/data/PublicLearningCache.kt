/*
 * Caches validated JSON display payloads on disk, one file per URL, in an envelope that also holds
 * the URL and its creation time. `read` checks the envelope and the payload and deletes any entry
 * that fails. `write` validates, writes through a temporary file and then trims the directory.
 * Every public method is `@Synchronized` on the instance.
 */
package com.dorvaren.android.data

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class PublicLearningCache(
    private val directory: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val capacity: Long = 32L * 1024 * 1024,
) {
    data class Cached(val value: JSONObject, val fresh: Boolean)

    /**
     * Seven days in milliseconds (604,800,000); an entry older than this, or dated in the future,
     * is rejected.
     */
    private val ttl = 7L * 24 * 60 * 60 * 1_000

    /**
     * URLs that `LearningContracts` accepts neither as a list nor as an identity are never cached:
     * `read` returns null, and `write` and `remove` do nothing.
     */
    private fun permitted(url: String) = LearningContracts.isList(url) || runCatching {
        LearningContracts.identity(url)
    }.isSuccess

    private fun path(url: String): File {
        // The name is 64 hex characters plus ".json" for any URL, and `read` compares the stored
        // url to catch hash collisions.
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        return File(directory, digest.joinToString("") { "%02x".format(it) } + ".json")
    }

    @Synchronized fun read(url: String): Cached? {
        if (!permitted(url)) return null
        val file = path(url)
        return try {
            if (!file.isFile || file.length() > 2_500_000) return null
            val root = JSONObject(file.readText())
            val age = clock() - root.getLong("created")
            // Age must be in 0 to ttl-1, so a clock that moved backwards (negative age) also
            // rejects the entry.
            require(root.getString("url") == url && age in 0..<ttl)
            val display = root.getJSONObject("display")
            validate(display, url)
            // Touching the modification time counts as a use, because `prune` ranks files by
            // `lastModified`.
            file.setLastModified(clock())
            // Entries younger than ten minutes count as fresh.
            Cached(display, age < 600_000L)
        } catch (e: Exception) {
            // Bad JSON, a missing field, a failed `require` or failed validation all remove the
            // file, so it is not parsed again.
            file.delete()
            null
        }
    }

    @Synchronized fun write(url: String, value: JSONObject) {
        if (!permitted(url)) return
        // Every failure here is swallowed; the caller is never told whether the entry was stored.
        runCatching {
            validate(value, url)
            val envelope = JSONObject().put("url", url).put("created", clock()).put("display", value).toString()
            require(envelope.toByteArray().size <= 2_500_000)
            directory.mkdirs()
            val destination = path(url)
            val temporary = File(directory, "${destination.name}.tmp")
            temporary.writeText(envelope)
            // If the rename fails, the bytes are copied across and the temporary file is removed.
            if (!temporary.renameTo(destination)) {
                destination.writeBytes(temporary.readBytes())
                temporary.delete()
            }
            // `false` skips parsing every file for expiry after each write; only the count and
            // size limits apply.
            prune(false)
        }
    }

    @Synchronized fun remove(url: String) { if (permitted(url)) path(url).delete() }

    // Keeps the most recently used entries within the count and size limits.
    @Synchronized fun prune(checkExpiry: Boolean = true) {
        // The ".json.tmp" files have extension "tmp", so they are neither counted nor deleted
        // here.
        val files = directory.listFiles { file -> file.extension == "json" }.orEmpty()
            .sortedByDescending(File::lastModified)
        var total = 0L
        files.forEachIndexed { index, file ->
            val expired = checkExpiry && runCatching {
                (clock() - JSONObject(file.readText()).getLong("created")).let { it !in 0..<ttl }
            }.getOrDefault(true)
            // Files are taken newest first. Each one is kept only while the running total plus its
            // length stays within capacity, and only the first 512 can be kept. A large file that
            // is dropped doesn't stop a smaller, older file from fitting.
            if (expired || index >= 512 || total + file.length() > capacity) file.delete() else total += file.length()
        }
    }

    private fun validate(value: JSONObject, url: String) {
        // The codec's return value is ignored; only whether it throws matters here.
        if (LearningContracts.isList(url)) LearningCodec.page(value, url)
        else LearningCodec.detail(value, url)
    }
}
