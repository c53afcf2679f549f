package com.dorvaren.android.data

import org.jsoup.Jsoup

object TradeContracts {
    /**
     * kind is "rfq" or "supply"; url is the canonical page URL.
     */
    data class Identity(val kind: String, val id: Long, val url: String)

    /**
     * The raw URL is made canonical first, then must match origin/lang/kind/id/ exactly, with a 1
     * to 15 digit id.
     */
    fun identity(raw: String): Identity {
        val url = Contracts.contentUrl(raw)
        val found = Regex("""^${Regex.escape(ORIGIN)}/(zh|en)/(rfq|supply)/([1-9][0-9]{0,14})/$""").matchEntire(url)
            ?: throw IllegalArgumentException("Invalid trade identity")
        /**
         * Group 2 is the kind and group 3 the id.
         */
        return Identity(found.groupValues[2], found.groupValues[3].toLong(), url)
    }

    /**
     * Reads `.trade-detail`: a non-blank h1, `.meta`, two-cell table rows as fields, the text of
     * `.trade-body` and at most one link to a company home.
     */
    fun parse(response: HttpReply, url: String): TradeDetail {
        if (response.status != 200) throw HubHttpException(response.status)
        val root = Jsoup.parse(response.body, url).selectFirst(".trade-detail")
            ?: throw IllegalStateException("Trade page structure unavailable")
        val title = root.selectFirst("h1")?.text().orEmpty()
        require(title.isNotBlank()) { "Trade title missing" }
        // Links that BusinessUrls.safe rejects are skipped; only company home paths count.
        val companies = root.select("a[href]").mapNotNull { link ->
            runCatching { BusinessUrls.safe(link.attr("href")) }.getOrNull()
                ?.takeIf { Regex("/company/[1-9][0-9]*/$").containsMatchIn(it) }
        }.distinct()
        require(companies.size <= 1) { "Trade company mismatch" }
        return TradeDetail(
            title,
            root.selectFirst(".meta")?.text().orEmpty(),
            BusinessContracts.fields(root),
            root.selectFirst(".trade-body")?.let { BusinessContracts.blocks(it) }.orEmpty(),
            companies.singleOrNull().orEmpty(),
        )
    }
}
