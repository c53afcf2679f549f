/*
 * Caches product and company detail pages as JSON files, one per allowed URL, each named by the
 * SHA-256 hex of its URL. write validates a detail and stores it inside an envelope holding
 * schema, URL and creation time. read checks that envelope and the same rules before returning the
 * detail, and deletes any file that fails. Entries expire after seven days, and every public
 * method locks the instance.
 */
package com.dorvaren.android.data

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * capacity defaults to 32 MiB, and the injectable clock drives all age checks.
 */
class PublicBusinessCache(
    private val directory: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val capacity: Long = 32 * 1_048_576L
) {
    /**
     * fresh means under ten minutes old; older entries that have not expired are still returned.
     */
    data class Cached(val value: BusinessDetail, val fresh: Boolean)

    private val ttl = 7L * 86_400_000L
    private fun allowed(url: String) =
        Regex("""^${Regex.escape(ORIGIN)}/(zh|en)/(products/(cp|member)/[1-9][0-9]*/|company/[1-9][0-9]*/products/[1-9][0-9]*/(?:specs/[1-9][0-9]*/)?)$""")
            .matches(url)

    private fun file(url: String) = File(
        directory,
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) } + ".json"
    )

    @Synchronized
    fun read(url: String): Cached? {
        if (!allowed(url)) return null
        val store = file(url)
        return try {
            // Files over 2.6 MB are refused unread; write caps the product itself at 2.5 MB,
            // leaving room for the envelope.
            if (!store.isFile || store.length() > 2_600_000) return null
            val saved = JSONObject(store.readText(Charsets.UTF_8))
            val age = clock() - saved.getLong("created")
            // A wrong schema or URL, a creation time in the future, or an age of seven days or
            // more discards the file.
            if (saved.optInt("schema") != 2 || saved.getString("url") != url ||
                age < 0 || age >= ttl
            ) {
                store.delete()
                return null
            }
            val value = BusinessCodec.product(saved.getJSONObject("product"))
            require(value.requestedUrl == url)
            validate(value)
            // Touching the file on every hit lets prune keep it as recently used.
            store.setLastModified(clock())
            Cached(value, age < 600_000)
        } catch (_: Exception) {
            store.delete()
            null
        }
    }

    @Synchronized
    fun write(value: BusinessDetail) {
        if (!allowed(value.requestedUrl)) return
        runCatching {
            validate(value)
            val encoded = BusinessCodec.product(value).toString()
            // Because runCatching is inline, this return leaves write itself, and nothing is
            // cached.
            if (encoded.toByteArray().size > 2_500_000) return
            directory.mkdirs()
            val store = file(value.requestedUrl)
            val temp = File(directory, store.name + ".tmp")
            temp.writeText(
                JSONObject()
                    .put("schema", 2)
                    .put("url", value.requestedUrl)
                    .put("created", clock())
                    .put("product", JSONObject(encoded))
                    .toString(),
                Charsets.UTF_8
            )
            // If the rename fails, the bytes are copied over instead and the temp file is removed.
            if (!temp.renameTo(store)) {
                store.writeBytes(temp.readBytes())
                temp.delete()
            }
            store.setLastModified(clock())
            prune(false)
        }
    }

    @Synchronized
    fun remove(url: String) {
        if (allowed(url)) file(url).delete()
    }

    @Synchronized
    fun prune(checkExpiry: Boolean = true) {
        var total = 0L
        var index = 0
        // Newest files are walked first, so the oldest are dropped once there are 512 files or the
        // capacity is reached. A file that cannot be parsed counts as expired.
        directory.listFiles { item -> item.extension == "json" }
            ?.sortedByDescending(File::lastModified)
            ?.forEach { item ->
                val age = if (checkExpiry) runCatching { clock() -
                    JSONObject(item.readText(Charsets.UTF_8)).getLong("created") }
                    .getOrDefault(ttl) else 0L
                if (age < 0 || age >= ttl || index >= 512 ||
                    total + item.length() > capacity) {
                    item.delete()
                } else {
                    total += item.length()
                }
                index += 1
            }
    }

    /**
     * Each require throws IllegalArgumentException; read turns that into deletion, and write turns
     * it into skipping the store.
     */
    private fun validate(value: BusinessDetail) {
        require(
            allowed(value.requestedUrl) && allowed(value.productUrl) &&
                value.title.isNotBlank()
        )
        if (value.companyUrl.isNotEmpty()) {
            require(BusinessUrls.companyHome(value.companyUrl) == value.companyUrl)
        }
        if (value.productListUrl.isNotEmpty()) {
            require(value.companyUrl + "products/" == value.productListUrl)
        }
        require(value.cover.isEmpty() || publicImage(value.cover))
        value.specifications.forEach {
            require(it.url.startsWith(value.productUrl + "specs/") &&
                allowed(it.url) && (it.image.isEmpty() || publicImage(it.image)))
        }
        value.gallery.forEach {
            require(it.url.isNotEmpty() && if (it.kind == "image") {
                publicImage(it.url)
            } else {
                listOf("video", "document").contains(it.kind) &&
                    BusinessUrls.asset(it.url) == it.url
            })
        }
        (value.blocks + value.sections.flatMap(BusinessSection::blocks))
            .forEach { require(it.image.isEmpty() || publicImage(it.image)) }
    }

    /**
     * An image is public only when Contracts.imageUrl returns it unchanged and its path avoids the
     * listed customer, order, payment, invoice and chat segments.
     */
    private fun publicImage(url: String): Boolean =
        Contracts.imageUrl(url) == url && !Regex(
            """/(?:swy/)?kh/customers/|/(?:swy/)?sc/(?:orders|payments|invoices|chat)/""",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(url)
}
