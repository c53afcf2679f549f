/*
 * Signs in through HubClient over a scripted HttpEngine and checks which cookies go out on later
 * requests and which reach the vault. The engine records every request. A POST gets a 303 that
 * sets three cookies: the PHPSESSID, one with another name, and one scoped to another Domain. The
 * account page sets a guest PHPSESSID, and anything else reports a signed-in account.
 */
package com.dorvaren.android.data

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.headersOf
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The cookie allow-list: only the portal's own session cookies, set for its own host, are sent back and stored. */
class HubClientCookieTest {
    private val vault = MemoryVault()
    /**
     * Requests are kept in order, so the test can read each one by its position.
     */
    private val sent = mutableListOf<Request>()
    private val engine = object : HttpEngine {
        override suspend fun exchange(request: Request): HttpReply {
            sent += request
            return when {
                request.method == "POST" -> HttpReply(
                    303, "",
                    headersOf("Location", "/account/?lang=zh", "Set-Cookie", "PHPSESSID=signed; Path=/; Secure", "Set-Cookie", "tracker=1; Path=/", "Set-Cookie", "SWYHUBREM=wide; Domain=example; Path=/"),
                )
                // The account page serves a form with a csrf input along with the guest session
                // cookie.
                request.url.encodedPath == "/account/" -> HttpReply(200, "<input name=csrf value=0123456789abcdef0123>", headersOf("Set-Cookie", "PHPSESSID=guest; Path=/"))
                else -> HttpReply(200, """{"signedIn":true,"id":7,"profileUrl":"/zh/user/7/"}""")
            }
        }
    }

    @Test
    fun keepsOnlyThePortalsSessionCookies() = runBlocking {
        HubClient(vault, PublicArticleCache(Files.createTempDirectory("articles").toFile()), engine).signIn("liwei", "secret-password")
        // The second request carries only the guest cookie from the account page.
        assertEquals("PHPSESSID=guest", sent[1].header("Cookie"))
        assertEquals("PHPSESSID=signed", sent[2].header("Cookie"))
        val stored = vault.values.getValue("session")
        // Neither the cookie with the other name nor the one scoped to another Domain is stored.
        assertFalse(stored.contains("tracker") || stored.contains("SWYHUBREM"))
    }
}
