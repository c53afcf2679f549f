/*
 * Rewrites normalized page URLs into native article-body requests by trying three fully anchored
 * patterns in turn and returning on the first match.
 */
package com.dorvaren.android.data

object PublicArticleRequest {
    // Maps public article pages to their article body endpoint; other URLs pass through.
    fun url(raw: String): String {
        val content = Contracts.contentUrl(raw)
        // Ids must start with 1-9, so zero or a leading-zero id does not match.
        Regex("""^${Regex.escape(ORIGIN)}/(zh|en)/health/posts/([1-9][0-9]*)/$""")
            .matchEntire(content)?.let {
                val (language, id) = it.destructured
                return "$ORIGIN/native/article-body/?lang=$language&id=$id&kind=health"
            }
        // For example, ORIGIN/en/company/7/articles/42/ becomes
        // ORIGIN/native/article-body/?lang=en&id=42&company=7.
        Regex("""^${Regex.escape(ORIGIN)}/(zh|en)/company/([1-9][0-9]*)/articles/([1-9][0-9]*)/$""")
            .matchEntire(content)?.let {
                val (language, company, id) = it.destructured
                return "$ORIGIN/native/article-body/?lang=$language&id=$id&company=$company"
            }
        Regex("""^${Regex.escape(ORIGIN)}/(zh|en)/articles/([1-9][0-9]*)/$""")
            .matchEntire(content)?.let {
                val (language, id) = it.destructured
                return "$ORIGIN/native/article-body/?lang=$language&id=$id"
            }
        // Unmatched input returns the result of Contracts.contentUrl, not raw.
        return content
    }
}
