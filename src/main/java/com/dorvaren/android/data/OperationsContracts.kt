/*
 * Turns the server's operations JSON into an OperationsConfig and decides when a startup ad may
 * show, when an update may be offered or installed, and how often update checks may run. config
 * checks the root and its time bounds, builds the optional ad and passes its target through
 * destination, and builds the optional release through release. Any failed check throws and
 * rejects the whole payload. The other functions are plain predicates over these results and
 * stored counters.
 */
package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

object OperationsContracts {
    const val certificate = "589756cdc76da0d87e2e453fdabec7ad16b2931b7bc412205b08d8fb5be00d88"
    const val endpoint = "$ORIGIN/native/app-operations/"

    /**
     * Install is allowed only when ready, the verified code is newer than the installed code, and
     * the status is outside the listed states; verified 6 over installed 5 with status "failed"
     * passes, while "installing" blocks it.
     */
    fun canInstall(ready: Boolean, status: String, installedCode: Int, verifiedCode: Int) =
        ready && verifiedCode > installedCode && status !in setOf("verifying", "confirmation", "installing", "requested", "installed")

    fun destination(kind: String, raw: String): String {
        val value = raw.toHttpUrl()
        // Parsing throws on a malformed link; these checks then require HTTPS on port 443, no
        // credentials, no fragment, and one of three allowed hosts.
        require(value.scheme == "https" && value.port == 443 && value.username.isEmpty() && value.password.isEmpty() && value.fragment == null && value.host in setOf(ORIGIN.toHttpUrl().host, "brand.example", "nav.example"))
        // External targets may use any allowed host and carry a query; every other kind must point
        // at the origin host with no query.
        if (kind != "external") {
            require(value.host == ORIGIN.toHttpUrl().host && value.query == null)
            // Paths must match in full, and ids may not start with zero: /en/articles/42/ passes,
            // while /en/articles/042/ or a path without the trailing slash fails.
            require(when (kind) {
                "article" -> Regex("/(zh|en)/(articles/[1-9][0-9]*/|company/[1-9][0-9]*/articles/[1-9][0-9]*/)").matches(value.encodedPath)
                "product" -> Regex("/(zh|en)/(products/(cp|member)/[1-9][0-9]*/|company/[1-9][0-9]*/products/[1-9][0-9]*/)").matches(value.encodedPath)
                "company" -> Regex("/(zh|en)/company/[1-9][0-9]*/").matches(value.encodedPath)
                else -> error("Invalid ad target")
            })
        }
        // Reject encoded dots, slashes, backslashes and whitespace in the raw link
        require(!raw.contains(Regex("%2e|%2f|%5c|[\\s\\\\]", RegexOption.IGNORE_CASE)))
        return value.toString()
    }

    fun release(value: JSONObject): PublishedRelease {
        require(value.getString("application_id") == "com.dorvaren.android" && value.getString("platform") == "android" && value.getString("channel") == "website" && value.getString("state") == "published")
        val result = PublishedRelease(
            code = value.getInt("version_code"),
            version = value.getString("version_name"),
            notesZh = value.getString("notes_zh"),
            notesEn = value.getString("notes_en"),
            url = value.getString("apk_url"),
            bytes = value.getLong("bytes"),
            sha256 = value.getString("sha256"),
            certificate = value.getString("certificate_sha256"),
            minSdk = value.getInt("min_sdk"),
            minimumCode = value.getInt("min_supported_code"),
            published = value.getLong("published_at"),
        )
        // The version must be three dot-separated numbers, the size must be between 100 kB and 200
        // MB, the digest must be lowercase hex, the signing digest must equal the certificate
        // constant, and the minimum code must not exceed the release code.
        require(result.code > 0 && result.version.matches(Regex("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) && result.bytes in 100_000..200_000_000 && result.sha256.matches(Regex("[a-f0-9]{64}")) && result.certificate == certificate && result.minSdk >= 26 && result.minimumCode in 0..result.code && result.notesZh.length <= 8000 && result.notesEn.length <= 8000)
        // The download link must be rebuilt exactly from the version and the first 12 digest
        // characters, so version 1.2.3 needs a path ending in /1.2.3/app-1.2.3- followed by those
        // 12 characters and .apk.
        require(result.url == "https://img.cdn.example/apps/app/android/${result.version}/app-${result.version}-${result.sha256.take(12)}.apk")
        return result
    }

    fun config(raw: String, now: Long): OperationsConfig {
        val root = JSONObject(raw)
        require(root.getInt("schema") == 1)
        val serverTime = root.getLong("server_time")
        val expires = root.getLong("expires_at")
        // Server time may differ from the local clock by at most 3600. The payload must expire
        // between 1 and 600 after server time and still be in the future: with server_time 1000,
        // an expires_at of 1601 is rejected.
        require(kotlin.math.abs(serverTime - now) <= 3600 && expires in (serverTime + 1)..(serverTime + 600) && expires > now)
        // A null or absent ad gives null. Otherwise the ad must be live at server time and its
        // target must pass destination, or the whole config fails.
        val ad = root.takeUnless { it.isNull("ad") }?.getJSONObject("ad")?.let {
            StartupAd(
                id = it.getLong("id"),
                revision = it.getInt("revision"),
                title = it.getString("title"),
                image = it.getString("image"),
                kind = it.getString("target_kind"),
                target = it.getString("target_url"),
                start = it.getLong("starts_at"),
                end = it.getLong("ends_at"),
                cap = it.getInt("daily_cap"),
                interval = it.getLong("interval_seconds"),
            ).also { value ->
                require(value.id > 0 && value.revision > 0 && value.title.length in 1..760 && Contracts.imageUrl(value.image).isNotEmpty() && value.start <= serverTime && value.end > serverTime && value.cap in 1..3 && value.interval in 3600..604800)
                destination(value.kind, value.target)
            }
        }
        val release = root.takeUnless { it.isNull("release") }?.getJSONObject("release")?.let {
            // A release published after server time fails the whole config; it is not just
            // dropped.
            release(it).also { value -> require(value.published <= serverTime) }
        }
        return OperationsConfig(serverTime, expires, ad, release)
    }

    fun adEligible(ad: StartupAd, now: Long, last: Long, count: Int, day: Long): Boolean {
        // Calendar day number in UTC+8
        val today = Math.floorDiv(now + 28_800L, 86_400L)
        // The daily cap counts only when the stored day equals today, so a new day resets it. A
        // last-shown time in the future blocks the ad, and so does a gap shorter than the
        // interval.
        return now in ad.start until ad.end && now >= last && now - last >= ad.interval && (today != day || count < ad.cap)
    }

    /**
     * Offered only when newer than the running code and the device SDK meets minSdk.
     */
    fun shouldOffer(release: PublishedRelease, code: Int, sdk: Int) = release.code > code && sdk >= release.minSdk

    /**
     * A negative last value means no earlier check, and a current value below the stored one also
     * allows a check. Otherwise at least 60000 must pass: after 10000, a check at 69999 is refused
     * and one at 70000 is allowed.
     */
    fun shouldCheckUpdate(nowElapsed: Long, lastElapsed: Long) = lastElapsed < 0 || nowElapsed < lastElapsed || nowElapsed - lastElapsed >= 60_000L
}
