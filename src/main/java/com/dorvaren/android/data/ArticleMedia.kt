/*
 * Maps a raw media reference to a URL, or to an empty string when any check throws. Input
 * containing dot-dot or an encoded dot, slash or backslash is refused. So are account-like path
 * segments and query keys other than x-oss-process, v and version.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.text.Regex
import kotlin.text.RegexOption

object ArticleMedia {
    fun publicUrl(raw: String): String = runCatching {
        require(raw.isNotBlank() && !raw.contains("..") && !raw.contains(Regex("%2e|%2f|%5c", RegexOption.IGNORE_CASE)))
        val value = LearningContracts.media(raw)
        require(value.isNotEmpty())
        val parsed = value.toHttpUrl()
        require(!Regex("/(?:private|account|auth|user|member|customer|orders|invoice|chat)(?:/|$)", RegexOption.IGNORE_CASE)
            .containsMatchIn(parsed.encodedPath))
        require(parsed.queryParameterNames.all { it.lowercase() in setOf("x-oss-process", "v", "version") })
        value
    }.getOrDefault("")
}
