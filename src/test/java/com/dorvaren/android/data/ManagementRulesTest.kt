/*
 * Drives HubClient's management calls over HTTP against the portal's ManageArea, then checks both
 * the returned values and the stored state. Each test builds its own client with an in-memory
 * vault and a fresh temporary article cache. One test wraps OkHttpEngine to rewrite batch
 * receipts. Refusals are asserted by exception type and then by reading stored state, to show
 * nothing changed. Call order inside the tests matters: drafts and lists are fetched before the
 * saves that make them stale.
 */
package com.dorvaren.android.data

import android.app.Application
import com.dorvaren.android.support.PortalRule
import com.dorvaren.stub.ManageArea
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.headersOf
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the mailbox and company management rest on: per-form tokens, draft versions and fingerprints, batch receipts, attachment limits. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ManagementRulesTest {
    @get:Rule val portal = PortalRule()
    /**
     * A getter, so every use reads the area again and sees writes made by earlier calls in the
     * same test.
     */
    private val stored get() = portal.portal.area<ManageArea>()
    /**
     * Doubled text, shared as the article body by the edit and upload tests.
     */
    private val body = "本公司新建的第三条配合饲料生产线已经通过验收，年产能提高十万吨，华东地区客户的交货周期缩短到三天以内。".repeat(2)

    /**
     * Each call makes a new vault and a new temp directory, so two clients in one test share no
     * session. The mailbox test relies on this to act as two members at once.
     */
    private fun client(engine: HttpEngine = OkHttpEngine()) = HubClient(MemoryVault(), PublicArticleCache(Files.createTempDirectory("articles").toFile()), engine)

    /**
     * Replaces the value of each field whose name matches a pair, keeping field order. Names with
     * no matching field are ignored, and for a duplicated name the first pair wins. For example,
     * with("address" to "山东潍坊") changes only the address field.
     */
    private fun List<EditorField>.with(vararg values: Pair<String, String>) = map { field -> values.firstOrNull { it.first == field.name }?.let { field.copy(value = it.second) } ?: field }

    @Test
    fun eachMailboxActionUsesItsOwnFormAndOnlyTheReceivingCompanySetsStatusOrAssigns() = runBlocking<Unit> {
        val company = client()
        val owner = company.signIn("liwei", "green-pasture-2024").id
        val inquiry = InquiryKey(2001)
        company.inquiryAction(inquiry, "zh", "reply", "可以供货，请确认交货月份。", owner)
        // The status action returns the thread's new state, which is read straight from the reply.
        assertEquals("in_discussion", company.inquiryAction(inquiry, "zh", "status", "in_discussion", owner).state)
        company.inquiryAction(inquiry, "zh", "assign", "1002", owner)
        // A guest's message takes no action.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { company.inquiryAction(InquiryKey(2002, true), "zh", "reply", "收到", owner) } }
        // The sender reads the same conversation and may reply; its status form is disabled.
        val sender = client()
        val member = sender.signIn("annaberg", "northern-barley-77").id
        // The sender sees the owner's reply from the reply action above.
        assertEquals(listOf("可以供货，请确认交货月份。"), sender.inquiryRecord(inquiry, "zh", member).messages.map { it.body })
        sender.inquiryAction(inquiry, "zh", "reply", "五月交货，谢谢。", member)
        // Refused for the sender, so the status stays in_discussion.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { sender.inquiryAction(inquiry, "zh", "status", "closed", member) } }
        val thread = stored.threads.getValue(2001)
        // Two messages, the owner's reply and the sender's. Status and assignee come from the
        // owner's actions and survive the refused status change.
        assertEquals(Triple("in_discussion", "1002", 2), Triple(thread.status, thread.assignee, thread.messages.size))
    }

    @Test
    fun aWriteFromAnOlderVersionOrFingerprintIsAConflictAndChangesNothing() = runBlocking<Unit> {
        val hub = client()
        val id = hub.signIn("liwei", "green-pasture-2024").id
        // Both drafts are fetched before any save, so they carry the same version. Saving the
        // newer one makes the older one stale.
        val older = hub.companyDraft("profile", id)
        val newer = hub.companyDraft("profile", id)
        hub.saveCompany(newer.copy(fields = newer.fields.with("address" to "山东潍坊")), "save", id)
        assertThrows(ManagementConflict::class.java) { runBlocking { hub.saveCompany(older.copy(fields = older.fields.with("address" to "旧地址")), "save", id) } }
        assertEquals("山东潍坊", stored.companies.getValue(56).sections.getValue("profile").values["address"])
        // A website publish posts no fields, so it goes only when nothing is left unsaved.
        val site = hub.websiteDraft(id)
        // true asks for a publish; the changed seo_title makes it a conflict.
        assertThrows(ManagementConflict::class.java) { runBlocking { hub.saveWebsite(site.copy(fields = site.fields.with("seo_title" to "未保存")), true, id) } }
        hub.saveWebsite(site.copy(fields = site.fields.with("seo_title" to "青禾饲料")), false, id)
        // site was fetched before the save above, so its version no longer matches.
        assertThrows(ManagementConflict::class.java) { runBlocking { hub.restoreWebsite(site, site.revisions.first().id, id) } }
        // A row listed before its article was edited is no longer the same row.
        val list = hub.companyArticles("news", "zh", 1, "", "", id)
        val opened = hub.companyArticle("news", 901, "zh", id)
        hub.saveCompanyArticle(opened.copy(fields = opened.fields.with("body" to body)), "zh", id)
        // opened was already used for one save, so reusing it is stale.
        assertThrows(ManagementConflict::class.java) { runBlocking { hub.saveCompanyArticle(opened.copy(fields = opened.fields.with("title" to "示例企业第三条生产线全面投产")), "zh", id) } }
        assertThrows(ManagementConflict::class.java) { runBlocking { hub.companyArticleBatch(list, "news", "zh", "", "", "delete", setOf(901L), emptyMap(), id) } }
        // seo_title comes from the accepted save, the article title is unchanged, and three news
        // articles remain, so the delete did not happen.
        assertEquals(Triple("青禾饲料", "示例企业第三条生产线投产", 3), Triple(stored.companies.getValue(56).site.values["seo_title"], stored.articles.first { it.id == 901L }.title, stored.articles.count { it.kind == "news" }))
    }

    @Test
    fun aBatchReceiptLeadingElsewhereLeavesTheOutcomeUnconfirmedAndTheSameBatchIsNotSentAgain() = runBlocking<Unit> {
        var posts = 0
        val engine = object : HttpEngine {
            val inner = OkHttpEngine()
            // Only POSTs to the news path are altered. Their Location loses the published status
            // value, and each one is counted.
            override suspend fun exchange(request: Request) = inner.exchange(request).let { reply ->
                if (request.method != "POST" || request.url.encodedPath != "/supplier/news.php") reply
                else reply.copy(headers = headersOf("Location", reply.location.replace("status=published", "status="))).also { posts++ }
            }
        }
        val hub = client(engine)
        val id = hub.signIn("liwei", "green-pasture-2024").id
        val list = hub.companyArticles("news", "zh", 1, "", "published", id)
        // The receipt no longer leads back to the published list, so the outcome cannot be
        // confirmed.
        assertThrows(ManagementUnconfirmed::class.java) { runBlocking { hub.companyArticleBatch(list, "news", "zh", "", "published", "order", setOf(902L), mapOf(902L to 9), id) } }
        val again = hub.companyArticles("news", "zh", 1, "", "published", id)
        assertThrows(ManagementUnconfirmed::class.java) { runBlocking { hub.companyArticleBatch(again, "news", "zh", "", "published", "order", setOf(902L), mapOf(902L to 9), id) } }
        // Only one POST was counted, so the repeated batch was refused before it was sent.
        assertEquals(1, posts)
        // With no status filter the receipt leads back to the same list and is confirmed.
        val all = hub.companyArticles("news", "zh", 1, "", "", id)
        // With an empty status filter the replace finds nothing, so the Location stays as the
        // server sent it.
        hub.companyArticleBatch(all, "news", "zh", "", "", "order", setOf(903L), mapOf(903L to 0), id)
        // 903 at order 0 leads, and 902, given 9 in the unconfirmed batch, comes last.
        assertEquals(listOf(903L, 901L, 902L), hub.companyArticles("news", "zh", 1, "", "", id).rows.map { it.id })
    }

    @Test
    fun attachmentsAreAtMostThreeImagesOrVideosWithinTheirSizeLimits() = runBlocking<Unit> {
        // Pads the header with zero bytes up to size and hands select a stream supplier.
        fun file(header: ByteArray, size: Int) = runBlocking { ManagedArticleFile.select { (header + ByteArray(size - header.size)).inputStream() } }
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 13)
        val mp4 = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray()
        // A header that is neither image nor video is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { file("%PDF-1.7 manual".toByteArray(), 2048) }
        // 20 shl 20 is 20,971,520 bytes, so one byte more than that is over the limit.
        assertThrows(IllegalArgumentException::class.java) { file(png, (20 shl 20) + 1) }
        val hub = client()
        val id = hub.signIn("liwei", "green-pasture-2024").id
        // Id 0 opens a blank form for a new article.
        val blank = hub.companyArticle("news", 0, "zh", id)
        val form = blank.copy(fields = blank.fields.with("title" to "第三条生产线投产现场图集", "author" to "李伟", "body" to body))
        // Four files are over the limit of three, and the next assertion shows no article was
        // added.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { hub.saveCompanyArticle(form, "zh", id, List(4) { file(png, 1024) }) } }
        assertEquals(3, stored.articles.count { it.kind == "news" })
        hub.saveCompanyArticle(form, "zh", id, listOf(file(png, 1024), file(mp4, 4096)))
        val saved = stored.articles.last()
        // Uploads are named upload-1, upload-2 in list order, with their type and byte size kept.
        assertEquals(listOf("upload-1.png image/png 1024", "upload-2.mp4 video/mp4 4096"), saved.files.map { "${it.name} ${it.type} ${it.size}" })
        // Files go only with a new article.
        val edit = hub.companyArticle("news", saved.id, "zh", id)
        // Files on an existing article are refused.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { hub.saveCompanyArticle(edit, "zh", id, listOf(file(png, 1024))) } }
    }
}
