/*
 * Sorts a member content URL into a route kind, trying learning, community, buying, supply,
 * business and article in that order. Any URL that fits none of them fails `require` with
 * IllegalArgumentException.
 */
package com.dorvaren.android.data

object MemberContentRoutes {
    /**
     * Matches product pages, a company page, a company product or a product spec; ids must not
     * start with zero.
     */
    private val merchant = Regex("^" + Regex.escape(ORIGIN) + "/(zh|en)/(products/(cp|member)/[1-9][0-9]*/|company/[1-9][0-9]*/(?:products/[1-9][0-9]*/(?:specs/[1-9][0-9]*/)?)?)$")
    private val article = Regex("^" + Regex.escape(ORIGIN) + "/(zh|en)/(articles/[1-9][0-9]*/|health/posts/[1-9][0-9]*/|company/[1-9][0-9]*/articles/[1-9][0-9]*/)$")
    fun resolve(raw: String, title: String): MemberContentRoute {
        if (raw.startsWith("${LearningContracts.ORIGIN}/")) {
            val id = LearningContracts.identity(raw)
            return MemberContentRoute("learning", id.url, title, id.id)
        }
        // The URL must have no query and must already be in the form `Contracts.contentUrl`
        // returns.
        require(!raw.contains('?') && Contracts.contentUrl(raw) == raw)
        Regex("^" + Regex.escape(ORIGIN) + "/(zh|en)/community/posts/([1-9][0-9]*)/$").matchEntire(raw)
            ?.let { return MemberContentRoute("community", raw, title, it.groupValues[2].toLong()) }
        if (raw.matches(Regex("^" + Regex.escape(ORIGIN) + "/(zh|en)/rfq/[1-9][0-9]*/$")))
            return MemberContentRoute("buying", raw, title, ManagementContracts.buyingId(raw))
        if (raw.matches(Regex("^" + Regex.escape(ORIGIN) + "/(zh|en)/supply/[1-9][0-9]*/$")))
            return MemberContentRoute("supply", raw, title, TradeContracts.identity(raw).id)
        // Business routes carry no id and keep the default 0.
        if (raw.matches(merchant)) return MemberContentRoute("business", raw, title)
        require(raw.matches(article))
        return MemberContentRoute("article", raw, title)
    }
}
