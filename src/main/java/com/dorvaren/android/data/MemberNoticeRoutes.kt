/*
 * Checks a notice link, strips the origin and fragment, then tries the chat and id patterns before
 * falling back to content routing.
 */
package com.dorvaren.android.data

object MemberNoticeRoutes {
    // Maps a notice link (site-relative or on the site host) to a chat peer or a content route; null if unsupported.
    fun resolve(raw: String, language: String): MemberNoticeTarget? {
        // Refuses other languages, links over 1024 chars, backslashes and control characters.
        if (language !in setOf("zh", "en") || raw.length > 1024 || raw.any { it == '\\' || it.code < 0x20 }) return null
        val path = raw.removePrefix(ORIGIN).takeIf { it.startsWith('/') && !it.startsWith("//") } ?: return null
        val clean = path.substringBefore('#')
        // Ids of 1–15 digits with no leading zero always fit a Long; "/messages/?with=42" yields
        // peer 42.
        Regex("^/messages/\\?with=([1-9][0-9]{0,14})$").matchEntire(clean)?.let {
            return MemberNoticeTarget(peer = it.groupValues[1].toLong())
        }
        Regex("^/(community|health)/\\?id=([1-9][0-9]{0,14})$").matchEntire(clean)?.let {
            val id = it.groupValues[2]
            // With language en, "/health/?id=7" gives type article and path en/health/posts/7/.
            val type = if (it.groupValues[1] == "community") "community" else "article"
            return MemberNoticeTarget(MemberContentRoute(type, "$ORIGIN/$language/${it.groupValues[1]}/posts/$id/", "", id.toLong()))
        }
        // Any exception thrown here becomes null.
        return runCatching { MemberNoticeTarget(content = MemberContentRoutes.resolve("$ORIGIN$clean", "")) }.getOrNull()
    }
}
