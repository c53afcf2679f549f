package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrl

object ToolContracts {
    /**
     * Each value is (label, URL), and every listed URL uses a host in hosts.
     */
    val entries = mapOf(
        "tradeTools" to ("外贸工具 / Trade tools" to "https://alpha.example/"),
        "tradeSystem" to ("外贸系统 / Trade system" to "https://echo.example/"),
        "livestockNavigation" to ("畜牧导航 / Livestock navigation" to "https://delta.example/"),
        "contact" to ("联系我们 / Contact" to "https://charlie.example/contact/"),
        "about" to ("关于我们 / About" to "https://echo.example/about/")
    )
    private val hosts = setOf("alpha.example", "bravo.example", "charlie.example", "delta.example", "echo.example")

    fun allowed(raw: String): Boolean {
        // Reject whitespace, backslashes and control characters before parsing
        if (Regex("[\\s\\\\\\u0000-\\u001f]").containsMatchIn(raw)) return false
        // A parse failure returns false instead of throwing.
        val url = runCatching { raw.toHttpUrl() }.getOrNull() ?: return false
        return url.scheme == "https" &&
            url.port == 443 &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.host.removePrefix("www.") in hosts
    }
}
