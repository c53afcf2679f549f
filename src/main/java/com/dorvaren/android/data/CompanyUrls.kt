/*
 * Builds and checks URLs for a fixed set of company sections under the home that
 * BusinessUrls.companyHome derives. section makes the links, and safe accepts a link only for one
 * company's home. Fixed pages pass through unchanged if they have no query, while knowledge and
 * news links are rebuilt through section, so only known parameters survive.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl

object CompanyUrls {
    val sections = listOf("home","about","products","knowledge","news","inquiry","contact")
    /**
     * The parameters are used only for news and knowledge. For example, "news" with q " tea " and
     * page 2 gives "{home}news/?page=2&q=tea&sort=new".
     */
    fun section(base: String, section: String, q: String = "", sort: String = "new", category: String = "", page: Int = 1): String {
        require(section in sections); val home = BusinessUrls.companyHome(base)
        return when (section) { "home" -> home; "about" -> "${home}about/company-profile/"
            "news","knowledge" -> { require(sort in listOf("new","old") && category.matches(Regex("""[A-Za-z0-9_-]{0,80}""")) && page in 1..10000)
                val b="$home$section/".toHttpUrl().newBuilder(); if(category.isNotEmpty())b.addQueryParameter("category",category)
                if(page>1)b.addQueryParameter("page",page.toString())
                // The query is trimmed, cut to 100 characters and left out when blank; sort is
                // always added.
                q.trim().take(100).ifEmpty{null}?.let{b.addQueryParameter("q",it)}; b.addQueryParameter("sort",sort); b.build().toString() }
            else -> "$home$section/" } }
    // Accepts only links inside the given company's pages; list sections are rebuilt from their query.
    fun safe(raw: String, base: String): String {
        val value = BusinessUrls.safe(raw); val url = value.toHttpUrl(); val home = BusinessUrls.companyHome(base)
        require(BusinessUrls.companyHome(value) == home); val path = value.substringBefore('?')
        // The home page with any query is rejected, using the same message as a failed require.
        if (path == home) return if (url.query == null) value else throw IllegalArgumentException("Failed requirement.")
        if (Regex("""/(contact|inquiry)/$|/about/(company-profile|solutions|factory-team|qualifications|installation|after-sales)/$""").containsMatchIn(path))
            return if (url.query == null) value else throw IllegalArgumentException("Failed requirement.")
        val m = Regex("""/(knowledge|news)/$""").find(path) ?: throw IllegalArgumentException("Unsupported company section")
        // Only q, sort, category and page are allowed, and each may appear once.
        val section = m.groupValues[1]; require(url.queryParameterNames.all { it in setOf("q","sort","category","page") && url.queryParameterValues(it).size == 1 })
        // The text check allows up to 99999, but section then rejects anything above 10000.
        val pageText = url.queryParameter("page") ?: "1"; require(pageText.matches(Regex("""[1-9][0-9]{0,4}""")))
        return section(home, section, url.queryParameter("q") ?: "", url.queryParameter("sort") ?: "new", url.queryParameter("category") ?: "", pageText.toInt())
    }
    // One company gets a fixed Chinese display name.
    fun displayName(original: String, home: String, language: String): String =
        if (language == "zh" && Regex("""^${Regex.escape(ORIGIN)}/(?:zh|en)/company/56/$""").matches(home))
            "示例企业" else original
}
