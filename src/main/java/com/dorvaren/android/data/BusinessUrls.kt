/*
 * Builds and checks URLs for company pages, product catalogues, media requests and images,
 * starting from a raw string normalised through Contracts. The company home prefix comes from the
 * HOME pattern, and the catalogue URLs are built on it. catalogueLink rebuilds an incoming listing
 * link through catalogue, and checkNext confirms that a following page keeps the same query scope.
 * The image helpers return an empty string for rejected input, while the other builders throw.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object BusinessUrls {
    fun safe(raw: String): String {
        return Contracts.contentUrl(raw)
    }

    fun companyHome(raw: String): String {
        // The first group is the prefix up to and including the company id, such as
        // "ORIGIN/en/company/12/". A URL that does not match throws.
        return HOME.find(safe(raw))?.groupValues?.get(1)
            ?: throw IllegalArgumentException("Invalid company identity")
    }

    fun companyProducts(raw: String): String = companyHome(raw) + "products/"

    fun parentProduct(raw: String): String {
        // A trailing "specs/3/" is removed, so ".../products/7/specs/3/" becomes
        // ".../products/7/". Other URLs pass unchanged.
        return safe(raw).replace(Regex("specs/[1-9][0-9]*/$"), "")
    }

    fun catalogue(
        raw: String,
        query: String = "",
        category: String = "0",
        subcategory: String = "0",
        page: Int = 1,
    ): HttpUrl {
        // Ids must be "0" or up to nine digits with no leading zero, and page must be 1 to 10000.
        require(category.matches(Regex("0|[1-9][0-9]{0,8}")) && subcategory.matches(Regex("0|[1-9][0-9]{0,8}")) && page in 1..10000)
        return companyProducts(raw).toHttpUrl().newBuilder().apply {
            addQueryParameter("category_id", category)
            // Page 1 is left out of the query.
            if (page > 1) addQueryParameter("page", page.toString())
            // Blank queries are omitted.
            query.trim().take(100).also { if (it.isNotEmpty()) addQueryParameter("q", it) }
            addQueryParameter("subcategory_id", subcategory)
        }.build()
    }

    fun catalogueLink(raw: String, base: String): HttpUrl {
        val url = safe(raw.removeSuffix("#company-products")).toHttpUrl()
        // Only the company's own product listing with known, single-valued parameters is accepted
        require(url.toString().substringBefore('?') == companyProducts(base) && url.fragment == null && url.queryParameterNames.all { name -> name in setOf("q", "category_id", "subcategory_id", "page") && url.queryParameterValues(name).size == 1 } && (url.queryParameter("page") ?: "1").matches(Regex("[1-9][0-9]{0,4}")))
        val page = url.queryParameter("page") ?: "1"
        // The page pattern allows up to 99999, but catalogue rejects pages above 10000.
        return catalogue(base, url.queryParameter("q").orEmpty(), url.queryParameter("category_id") ?: "0", url.queryParameter("subcategory_id") ?: "0", page.toInt())
    }

    fun checkNext(current: HttpUrl, next: HttpUrl) {
        // A missing page counts as 1, so a current URL without a page and a next URL with page=2
        // pass.
        require(current.newBuilder().removeAllQueryParameters("page").build() == next.newBuilder().removeAllQueryParameters("page").build() && (next.queryParameter("page") ?: "1").toInt() == (current.queryParameter("page") ?: "1").toInt() + 1) { "Product pagination scope mismatch" }
    }

    fun mediaRequest(raw: String): HttpUrl {
        val safe = safe(raw)
        // Only zh or en pages for products of company 56, or cp product pages, get
        // media=specifications.
        val specifications = Regex("""^${Regex.escape(ORIGIN)}/(?:zh|en)/(?:company/56/products/[1-9][0-9]*/|products/cp/[1-9][0-9]*/)$""").matches(safe)
        return safe.toHttpUrl().newBuilder().apply { if (specifications) addQueryParameter("media", "specifications") }.build()
    }

    fun asset(raw: String): String {
        // Reject traversal and encoded separators before and after normalisation
        if (raw.contains(Regex("""\.\.|%2e|%2f|%5c|[\r\n#]""", RegexOption.IGNORE_CASE))) return ""
        val result = Contracts.imageUrl(raw)
        if (result.isEmpty()) return ""
        val url = result.toHttpUrl()
        // The cleaned path must sit under cp/products or cp/specs, with an optional swy prefix,
        // and it is rechecked after normalisation.
        return if (!url.encodedPath.matches(Regex("""^/(?:swy/)?cp/(?:products|specs)/[A-Za-z0-9_./%-]+$""")) || result.contains(Regex("""\.\.|%2e|%2f|%5c|[\r\n#]""", RegexOption.IGNORE_CASE))) "" else result
    }

    fun displayImage(raw: String, width: Int = 720): String {
        val image = Contracts.imageUrl(raw)
        // Empty results and thumbnails are returned before the width check.
        if (image.isEmpty() || image.contains("/thumbnails/")) return image
        require(width in 100..1920)
        // Any existing query is dropped. The image is asked to fit a width-by-width box at quality
        // 85.
        return "${image.substringBefore('?')}?x-oss-process=image/resize,m_lfit,w_${width},h_${width},limit_1/quality,q_85"
    }

    private val HOME = Regex("""^(${Regex.escape(ORIGIN)}/(?:zh|en)/company/[1-9][0-9]*/)""")
}
