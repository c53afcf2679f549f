/*
 * Turns a content link into its canonical form. A link with a query is rejected, and
 * company-scoped articles and products are rewritten to their global paths. Only known content
 * shapes are accepted.
 */
package com.dorvaren.android.data

object ContentActions {
    fun canonical(raw: String): String {
        val http = Contracts.contentUrl(raw); require(!http.contains('?'))
        // Company-scoped article/product links map to their global form.
        val company = Regex("""^${Regex.escape(ORIGIN)}/(zh|en)/company/[1-9][0-9]*/(articles|products)/([1-9][0-9]*)/$""").matchEntire(http)
        // For example, "{ORIGIN}/en/company/7/products/12/" becomes "{ORIGIN}/en/products/cp/12/".
        val normalized = company?.let { "$ORIGIN/${it.groupValues[1]}/${if(it.groupValues[2]=="articles")"articles"else"products/cp"}/${it.groupValues[3]}/" } ?: http
        require(normalized.matches(Regex(
            """^${Regex.escape(ORIGIN)}/(zh|en)/(?:articles/[1-9][0-9]*/|(?:community|health)/posts/[1-9][0-9]*/|products/(?:cp|member)/[1-9][0-9]*/|company/[1-9][0-9]*/)$"""
        ))); return normalized
    }
}
