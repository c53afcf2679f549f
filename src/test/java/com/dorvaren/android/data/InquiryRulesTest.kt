/*
 * Checks HubClient's inquiry and buying-request calls against the portal and reads what was stored
 * from SourcingArea. Guests pass member id 0. A confirmed guest inquiry is sent once even when
 * repeated, and a changed body under it is refused. A member inquiry is refused once the portal
 * has cleared the session's member. Guest input needs consent, a valid email and enough text, and
 * responses must be 20 to 5000 characters after trimming.
 */
package com.dorvaren.android.data

import android.app.Application
import com.dorvaren.android.support.PortalRule
import com.dorvaren.stub.SourcingArea
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules inquiries and buying responses rest on: idempotency, session binding, guest consent, 20-5000 characters. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InquiryRulesTest {
    @get:Rule val portal = PortalRule()
    private val vault = MemoryVault()
    private val hub = HubClient(vault, PublicArticleCache(Files.createTempDirectory("articles").toFile()))
    private val stored get() = portal.portal.area<SourcingArea>()
    /**
     * Inquiry targets are built from company product or company URLs.
     */
    private val product = InquiryContracts.productTarget("$ORIGIN/zh/company/56/products/701/")
    private val body = "我们想采购五十吨育肥猪配合饲料，请报价并说明交货期。"

    @Test
    fun aConfirmedInquiryIsNotSentTwiceAndAChangedSessionBlocksAPendingOne() = runBlocking {
        hub.restore()
        val guest = InquiryInput(body, "王先生", "wang@example.com", consent = true)
        assertEquals(InquiryReceipt(true), hub.sendInquiry(product, guest, 0))
        // The repeated identical send returns the same receipt, and the store still holds one
        // inquiry.
        assertEquals(InquiryReceipt(true), hub.sendInquiry(product, guest, 0))
        assertEquals(1, stored.inquiries.size)
        // Another body under the confirmed attempt is refused rather than sent as a second inquiry.
        assertThrows(IllegalStateException::class.java) { runBlocking { hub.sendInquiry(product, guest.copy(body = "$body 另外请寄样品。"), 0) } }
        // An inquiry is bound to the session it is written in: once the portal has ended that session,
        // nothing is posted for the member.
        val account = hub.signIn("liwei", "green-pasture-2024")
        val company = InquiryContracts.target("$ORIGIN/zh/company/58/")
        // The form for company 58 allows this signed-in member to send.
        assertTrue(hub.inquiryForm(company, account.id).allowsKh)
        // Clearing the member on every portal session ends the sign-in on the server while the
        // client still holds its cookie.
        portal.portal.sessions.values.forEach { it.member = null }
        val error = assertThrows(HubHttpException::class.java) { runBlocking { hub.sendInquiry(company, InquiryInput(body, consent = true), account.id) } }
        assertEquals(401, error.status)
        // Only the earlier guest inquiry is stored, with no member.
        assertEquals(listOf<Int?>(null), stored.inquiries.map { it.member })
    }

    @Test
    fun aGuestMustConsentAndNameAValidEmail() = runBlocking {
        hub.restore()
        // The three inputs lack consent, have an invalid email and have a body that is too short.
        // Each is refused before anything is stored.
        for (input in listOf(InquiryInput(body, "王先生", "wang@example.com"), InquiryInput(body, "王先生", "wang-at-example", consent = true), InquiryInput("太短", "王先生", "wang@example.com", consent = true))) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { hub.sendInquiry(product, input, 0) } }
        }
        assertTrue(stored.inquiries.isEmpty())
    }

    @Test
    fun aResponseToABuyingRequestHas20To5000Characters() = runBlocking {
        val account = hub.signIn("liwei", "green-pasture-2024")
        assertTrue(hub.canRespond(801, "zh", account.id))
        // The first message is under 20 characters and the second is 5001.
        for (message in listOf("可供应豆粕，请联系。", "豆".repeat(5001))) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { hub.respond(801, "zh", message, account.id) } }
        }
        hub.respond(801, "zh", "  我们可供应蛋白四十六的豆粕，四月鹿特丹交货。  ", account.id)
        // The stored response is the trimmed message.
        assertEquals(listOf("我们可供应蛋白四十六的豆粕，四月鹿特丹交货。"), stored.responses.map { it.message })
    }
}
