/*
 * Checks that a feed item's key, its resolved route kind and its URL path all agree before
 * returning the route. It also keeps a short back stack of public entries. `resolve` throws on any
 * mismatch. `push` and `back` return new lists.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl

internal object PublicNavigation {
    fun resolve(item: FeedItem): MemberContentRoute {
        // Keys look like "rfq:42". The serial has no leading zero and at most 15 digits, so
        // `toLong` cannot overflow.
        val match = Regex("""^(article|news|knowledge|analysis|health|community|product|member|company|seller|rfq|supply):([1-9][0-9]{0,14})$""")
            .matchEntire(item.key)
            ?: throw IllegalArgumentException("Unsupported content identity")
        val route = MemberContentRoutes.resolve(item.url, item.title)
        val serial = match.groupValues[2].toLong()
        // "article", "news", "knowledge", "analysis" and "health" all fall to "article".
        val expectedKind = when (match.groupValues[1]) {
            "community" -> "community"
            "seller", "company", "product", "member" -> "business"
            "rfq" -> "buying"
            "supply" -> "supply"
            else -> "article"
        }
        require(route.kind == expectedKind)
        val path = item.url.toHttpUrl().encodedPath
        // `split('/')[1]` is the first path segment, whatever it is. For example, "rfq:42" needs
        // exactly "/<segment>/rfq/42/". The regex branches accept only "zh" or "en" there.
        val boundary = when (match.groupValues[1]) {
            "community", "health" -> path == "/${path.split('/')[1]}/${match.groupValues[1]}/posts/$serial/"
            "rfq", "supply" -> path == "/${path.split('/')[1]}/${match.groupValues[1]}/$serial/"
            "product" -> Regex("""^/(zh|en)/(products/cp/$serial/|company/[1-9][0-9]*/products/$serial/(?:specs/[1-9][0-9]*/)?)$""").matches(path)
            "member" -> Regex("""^/(zh|en)/products/member/$serial/$""").matches(path)
            "seller", "company" -> Regex("""^/(zh|en)/company/$serial/$""").matches(path)
            else -> Regex("""^/(zh|en)/(articles/$serial/|company/[1-9][0-9]*/articles/$serial/)$""").matches(path)
        }
        require(boundary)
        return route
    }

    fun push(entries: List<PublicEntry>, next: PublicEntry): List<PublicEntry> {
        // The stack stays at 20 entries or fewer, and each serial appears at most once.
        require(entries.size < 20 && next.serial > 0)
        require(entries.none { it.serial == next.serial })
        return entries + next
    }

    /**
     * Dropping from an empty list returns an empty list.
     */
    fun back(entries: List<PublicEntry>): List<PublicEntry> = entries.dropLast(1)
}
