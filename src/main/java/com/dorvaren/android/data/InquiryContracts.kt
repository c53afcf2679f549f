/*
 * Validates inquiry recipients, inspects the inquiry page's HTML form, builds the POST fields and
 * recognizes a successful submission. A caller first turns a content URL into an InquiryTarget
 * with target or productTarget, then passes the fetched page to form, which returns an
 * InquiryEnvelope holding the CSRF token, key and checked post path. fields turns that envelope
 * plus user input into the form map, and receipt reads the server's reply. Whether the page holds
 * an #online-inquiry wrapper decides guest mode, and that one flag later picks field names,
 * required contact inputs and whether kh consent is allowed.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.jsoup.Jsoup
import java.security.MessageDigest

object InquiryContracts {

    fun productTarget(raw: String): InquiryTarget {
        val parent = BusinessUrls.parentProduct(raw)
        // If canonicalization throws, the parent URL is used as it is.
        return target(runCatching { ContentActions.canonical(parent) }.getOrDefault(parent))
    }

    fun target(raw: String): InquiryTarget {
        val url = Contracts.contentUrl(raw)
        // Rejecting any query means the path alone identifies the recipient.
        require('?' !in url)
        val api = url.toHttpUrl()
        val segments = api.pathSegments.filter(String::isNotEmpty)
        val language = segments.first()
        require(language in setOf("zh", "en"))
        // Groups: 3 holds a company id, 4 holds cp or member and 5 its product id, 6 holds supply
        // or rfq and 7 its id; for example /en/products/cp/42/ yields cp_product with id 42.
        val match = Regex(
            """^/(zh|en)/(company/([1-9][0-9]*)/|products/(cp|member)/([1-9][0-9]*)/|(supply|rfq)/([1-9][0-9]*)/)$"""
        ).matchEntire(api.encodedPath) ?: error("Unsupported inquiry recipient")
        val type = when {
            match.groupValues[3].isNotEmpty() -> "company"
            match.groupValues[4].isNotEmpty() ->
                if (match.groupValues[4] == "cp") "cp_product" else "member_product"
            else -> match.groupValues[6]
        }
        // A match fills exactly one of groups 3, 5 and 7. A digit run too long for Long makes
        // toLong throw before the range check.
        val id = listOf(3, 5, 7)
            .map { match.groupValues[it] }
            .first(String::isNotEmpty)
            .toLong()
        require(id in 1..<1_000_000_000_000_000)
        return InquiryTarget(type, id, language)
    }

    fun validate(t: InquiryTarget) {
        require(t.type in setOf("company", "cp_product", "member_product", "supply", "rfq"))
        require(t.id in 1..<1_000_000_000_000_000)
        require(t.language in setOf("zh", "en"))
    }

    private fun value(form: org.jsoup.nodes.Element, name: String): String {
        // A missing or duplicated input name fails the require.
        val nodes = form.select("input").filter { it.attr("name") == name }
        require(nodes.size == 1)
        return nodes.single().attr("value")
    }

    // Accepts only same-origin inquiry endpoints whose query names exactly this target.
    private fun postPath(action: String, target: InquiryTarget): String {
        // An empty action posts back to the target's own path.
        if (action.isEmpty()) return target.path
        val requestUrl = "$ORIGIN${target.path}".toHttpUrl()
        // Resolving against the page URL lets relative actions work, and the checks below hold the
        // result to the same HTTPS host on port 443.
        val resolved = requestUrl.resolve(action) ?: throw IllegalArgumentException("Invalid inquiry action")
        require(
            resolved.scheme == "https" &&
                resolved.host == ORIGIN.toHttpUrl().host &&
                resolved.port == 443 &&
                resolved.username.isEmpty() &&
                resolved.password.isEmpty() &&
                resolved.fragment == null
        )
        // Only /<language>/inquiry/ or /inquiry/ are accepted. lang may be left out only on the
        // language path, so /en/inquiry/?type=company&id=5 passes and /inquiry/?type=company&id=5
        // fails.
        val language = resolved.encodedPath == "/${target.language}/inquiry/"
        require(language || resolved.encodedPath == "/inquiry/")
        val names = if (language && "lang" !in resolved.queryParameterNames) {
            setOf("type", "id")
        } else setOf("type", "id", "lang")
        require(
            resolved.queryParameterNames == names &&
                names.all { resolved.queryParameterValues(it).size == 1 }
        )
        require(
            resolved.queryParameter("type") == target.type &&
                resolved.queryParameter("id") == target.id.toString() &&
                (resolved.queryParameter("lang") == target.language || language && "lang" !in names)
        )
        // Returns the path and query only, without the origin.
        return resolved.encodedPath + "?" + resolved.encodedQuery
    }

    internal fun form(reply: HttpReply, t: InquiryTarget): InquiryEnvelope {
        validate(t)
        if (reply.status != 200) throw HubHttpException(reply.status)
        val document = Jsoup.parse(reply.body)
        val wrappers = document.select("#online-inquiry")
        require(wrappers.size <= 1)
        // With no wrapper, the whole document is searched, and the page is treated as the
        // signed-in variant.
        val wrapper = wrappers.firstOrNull() ?: document
        // Only a form holding a body textarea counts, and there must be exactly one.
        val forms = wrapper.select("form").filter { it.selectFirst("textarea[name=body]") != null }
        require(forms.size == 1)
        val form = forms.single()
        require(form.attr("method").equals("post", ignoreCase = true))
        val path = postPath(form.attr("action"), t)
        // Rejects a form that is disabled or has no enabled button.
        require(
            form.selectFirst("fieldset[disabled],textarea[name=body][disabled]") == null &&
                form.select("button:not([disabled])").isNotEmpty()
        )
        val csrf = value(form, "csrf")
        val key = value(form, if (wrappers.isNotEmpty()) "submission_key" else "key")
        require(csrf.matches(Regex("[a-fA-F0-9]{32,128}")))
        require(key.matches(Regex("[a-f0-9]{48}")))
        val body = form.select("textarea[name=body]")
        // These limits must match the 20..10,000 range that normalized enforces.
        require(
            body.size == 1 &&
                body.single().attr("maxlength") == "10000" &&
                body.single().attr("minlength") == "20"
        )
        val guest = wrappers.isNotEmpty()
        require(
            !guest || form.select(
                "input[name=contact_name],input[name=email],input[name=contact_consent]"
            ).size == 3
        )
        // kh consent is offered only on the signed-in form, and only when it has a kh_consent
        // input with value 1.
        val allowsKh = !guest && form.selectFirst("input[name=kh_consent][value=1]") != null
        return InquiryEnvelope(InquiryFormState(t, guest, allowsKh), csrf, key, path)
    }

    fun normalized(
        i: InquiryInput,
        guest: Boolean,
        allowsKh: Boolean,
    ): InquiryInput {
        // Name and email are blanked for signed-in users, so they affect neither the payload hash
        // nor the sent fields.
        val value = i.copy(
            body = i.body.trim(),
            name = if (guest) i.name.trim() else "",
            email = if (guest) i.email.trim() else ""
        )
        // Counts code points, so a body of 20 emoji passes even though its length is 40 chars.
        require(value.body.codePointCount(0, value.body.length) in 20..10_000)
        require(value.consent)
        if (guest) {
            require(
                value.name.codePointCount(0, value.name.length) in 1..100 &&
                    value.email.toByteArray(Charsets.UTF_8).size <= 254 &&
                    value.email.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) &&
                    !value.khConsent
            )
        } else require(!value.khConsent || allowsKh)
        return value
    }

    /**
     * Hashes the JSON array of all five fields with SHA-256 and returns 64 lowercase hex chars, so
     * equal inputs always give equal strings.
     */
    internal fun payload(i: InquiryInput): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(JSONArray(
                listOf(i.body, i.name, i.email, i.consent, i.khConsent)
            ).toString().toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    internal fun fields(
        f: InquiryEnvelope,
        key: String,
        i: InquiryInput,
    ): Map<String, String> {
        require(key.matches(Regex("[a-f0-9]{48}")))
        val value = normalized(i, f.state.guest, f.state.allowsKh)
        return buildMap {
            put("csrf", f.csrf)
            put(if (f.state.guest) "submission_key" else "key", key)
            put("body", value.body)
            if (f.state.guest) {
                put("contact_name", value.name)
                put("email", value.email)
                // website is always empty, and contact_consent can be fixed at 1 because
                // normalized already required consent.
                put("website", "")
                put("contact_consent", "1")
            } else if (f.state.allowsKh) {
                // kh_consent is sent only when the form offered it.
                put("kh_consent", if (value.khConsent) "1" else "0")
            }
        }
    }

    fun receipt(reply: HttpReply, guest: Boolean): InquiryReceipt? {
        // A signed-in success is a 303 to the supplier inquiries page, on the origin or relative;
        // for example /supplier/inquiries.php?id=17 yields id 17.
        if (!guest) {
            if (reply.status != 303) return null
            val match = Regex(
                """^(?:${Regex.escape(ORIGIN)})?/supplier/inquiries\.php\?id=([1-9][0-9]{0,14})$"""
            ).matchEntire(reply.location) ?: return null
            return InquiryReceipt(false, match.groupValues[1].toLong())
        }
        if (reply.status != 200) return null
        // A guest success needs one wrapper with no form and no alert, plus a status paragraph
        // with the confirmation text in English or Chinese.
        val wrappers = Jsoup.parse(reply.body).select("#online-inquiry")
        if (wrappers.size != 1) return null
        val wrapper = wrappers.single()
        if (wrapper.select("form").isNotEmpty()) return null
        if (wrapper.select("[role=alert]").isNotEmpty()) return null
        val text = wrapper.select("p[role=status]").toList().any {
            it.text().contains(Regex("""Your inquiry has been submitted|询盘已提交"""))
        }
        return if (text) InquiryReceipt(true) else null
    }
}
