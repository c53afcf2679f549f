package com.dorvaren.android.data

import com.dorvaren.android.support.PortalRule
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Signing in at the data layer: a sign-in through HubClient keeps its session cookie, which /native/session/ confirms. */
class HubClientSessionTest {
    @get:Rule val portal = PortalRule()

    private val vault = MemoryVault()

    /**
     * Each call builds a new client over the same vault, as after a restart.
     */
    private fun hub() = HubClient(vault, PublicArticleCache(Files.createTempDirectory("articles").toFile()))

    @Test
    fun signInKeepsTheSessionCookieAcrossARestart() = runBlocking {
        val account = hub().signIn("liwei", "green-pasture-2024")
        assertEquals(Account(true, 1001), account)
        // The cookie is kept in the vault under "session" as a PHPSESSID pair.
        assertTrue(vault.values.getValue("session").startsWith("PHPSESSID="))
        // A new client over the same vault restores the stored cookie and the portal confirms it.
        assertEquals(Account(true, 1001), hub().restore())
    }

    @Test
    fun aRefusedSignInStoresNoSession() = runBlocking {
        val client = hub()
        val error = runCatching { client.signIn("liwei", "wrong-password") }.exceptionOrNull()
        assertEquals(AuthProblem.CREDENTIALS, (error as AuthException).problem)
        // A refused sign-in leaves the client on the default signed-out Account.
        assertEquals(Account(), client.account)
        assertNull(vault.values["session"])
    }
}
