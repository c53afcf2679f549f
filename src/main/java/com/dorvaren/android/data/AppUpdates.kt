/*
 * Checks the download page for a published app version. published() fetches the page without
 * cache, and parse() requires all download links to share one X.Y.Z version and to point at a
 * matching APK path. newer() compares two such versions numerically, part by part. Any failed
 * check throws through require.
 */
package com.dorvaren.android.data

import okhttp3.Request
import org.jsoup.Jsoup

object AppUpdates {
    const val page = "$ORIGIN/products/app/download/"
    private val defaultEngine: HttpEngine by lazy { OkHttpEngine() }
    private fun parts(value: String): List<Int> {
        require(Regex("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}").matches(value))
        return value.split('.').map(String::toInt)
    }
    fun newer(published: String, installed: String): Boolean {
        val next = parts(published)
        val current = parts(installed)
        // Compares major, then minor, then patch; for 1.10.0 against 1.9.3 the loop stops at index
        // 1, where 10 > 9 returns true, and equal versions return false.
        for (index in next.indices) {
            if (next[index] != current[index]) return next[index] > current[index]
        }
        return false
    }
    fun parse(html: String): String {
        val document = Jsoup.parse(html, page)
        val links = document.select("a.mjt-apk-download[data-version]")
        require(links.isNotEmpty())
        val versions = links.map { it.attr("data-version") }.distinct()
        require(versions.size == 1)
        val version = versions.single()
        parts(version)
        links.forEach {
            require(Regex("https://img\\.downloads\\.example/apps/sample/android/" +
                Regex.escape(version) + "/sample-" +
                Regex.escape(version) + "-[a-f0-9]{12}\\.apk").matches(it.attr("href")))
        }
        return version
    }
    suspend fun published(engine: HttpEngine = defaultEngine): String {
        val request = Request.Builder().url(page)
            .header("Cache-Control", "no-cache").header("Accept", "text/html").get().build()
        val response = engine.exchange(request)
        require(response.status == 200)
        return parse(response.body)
    }
}
