package com.dorvaren.android.data

import java.io.File
import java.security.MessageDigest
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

fun publicImageCacheUrl(raw: String): Boolean {
    if (Contracts.imageUrl(raw).isEmpty()) return false
    val url = runCatching { raw.toHttpUrl() }.getOrElse { return false }
    if (url.queryParameterNames.any { it.lowercase() !in setOf("x-oss-process", "v", "version") }) return false
    return !Regex("""(?:^|/)(?:kh|account|user|member|customers?|orders?|payments?|invoices?|chat|private)(?:/|$)""", RegexOption.IGNORE_CASE).containsMatchIn(url.encodedPath)
}

class PublicImageCache(
    private val directory: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val capacity: Long = 64L * 1024 * 1024,
) {
    data class Image(val bytes: ByteArray, val mime: String)

    private val ttl = 7L * 24 * 60 * 60 * 1000

    private fun key(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    fun read(url: String): Image? {
        if (!publicImageCacheUrl(url)) return null
        return runCatching {
            val name = key(url)
            val metaFile = File(directory, "$name.json")
            val image = File(directory, "$name.img")
            if (!metaFile.exists() || !image.exists() || image.length() > 4L * 1024 * 1024) return null
            val meta = JSONObject(metaFile.readText())
            val age = clock() - meta.getLong("created")
            if (meta.getString("url") != url || age < 0 || age >= ttl || meta.getLong("bytes") != image.length()) {
                metaFile.delete(); image.delete(); return null
            }
            metaFile.setLastModified(clock())
            Image(image.readBytes(), meta.getString("mime"))
        }.getOrNull()
    }

    @Synchronized
    fun write(url: String, bytes: ByteArray, mime: String) {
        if (!publicImageCacheUrl(url) || bytes.isEmpty() || bytes.size > 4 * 1024 * 1024 || !mime.startsWith("image/")) return
        directory.mkdirs()
        val name = key(url)
        val final = File(directory, "$name.img")
        val temp = File(directory, "$name.tmp")
        temp.writeBytes(bytes)
        if (!temp.renameTo(final)) { final.writeBytes(bytes); temp.delete() }
        File(directory, "$name.json").writeText(JSONObject().put("url", url).put("created", clock()).put("bytes", bytes.size).put("mime", mime).toString())
        File(directory, "$name.json").setLastModified(clock())
        prune(false)
    }

    @Synchronized
    fun prune(checkExpiry: Boolean = true) {
        // Drop leftover temp files and images without metadata once they are older than five minutes
        directory.listFiles { file -> file.extension in setOf("tmp", "img") && clock() - file.lastModified() > 5L * 60 * 1000 && (file.extension == "tmp" || !File(directory, "${file.nameWithoutExtension}.json").isFile) }?.forEach { it.delete() }
        var total = 0L
        var count = 0
        // Keep the most recently used entries within the entry and size limits
        directory.listFiles { file -> file.extension == "json" }?.sortedByDescending { it.lastModified() }?.forEach { meta ->
            val image = File(directory, "${meta.nameWithoutExtension}.img")
            if (!image.isFile || checkExpiry && !entryIsValid(meta) || count >= 512 || total + image.length() > capacity) {
                meta.delete(); image.delete()
            } else { total += image.length(); count++ }
        }
    }

    private fun entryIsValid(meta: File): Boolean = runCatching {
        val value = JSONObject(meta.readText())
        val age = clock() - value.getLong("created")
        publicImageCacheUrl(value.getString("url")) && age >= 0 && age < ttl
    }.getOrDefault(false)

    @Synchronized
    fun remove(url: String) {
        val name = key(url)
        File(directory, "$name.json").delete(); File(directory, "$name.img").delete()
    }
}
