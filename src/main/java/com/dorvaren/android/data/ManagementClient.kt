/*
 * Reads and submits supplier management pages through an injected HTTP exchange function, covering
 * company sections, website settings and restores, article lists, article edits and buying
 * responses. Each save method first reads its page for the current state and a csrf token, builds
 * the form through ManagementContracts or directly, then submits through write with an identity
 * string. Both read and write call guard around the exchange, so a cancelled coroutine or a
 * changed account stops the flow. The uncertain set is shared by every write: an identity stays in
 * it while the outcome is unknown, blocking a repeat, and leaves it on a confirmed receipt or a
 * 4xx reply.
 */
package com.dorvaren.android.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.RequestBody

/**
 * The exchange function receives a path, optional form fields and an optional request body. The
 * uncertain set defaults to a fresh set, so passing in one set lets several clients block each
 * other's unconfirmed writes.
 */
class ManagementClient(
    private val exchange: suspend (String, Map<String, String>?, RequestBody?) -> HttpReply,
    private val owned: () -> Boolean,
    private val uncertain: MutableSet<String> = mutableSetOf(),
) {
    /**
     * Throws CancellationException when the coroutine is cancelled, or IllegalStateException when
     * owned() is false.
     */
    private suspend fun guard() {
        coroutineContext.ensureActive()
        check(owned()) { "Management account changed" }
    }

    private suspend fun read(path: String): HttpReply {
        guard()
        val value = exchange(path, null, null)
        // Checking again after the exchange discards a reply that arrived after the account
        // changed or the coroutine was cancelled.
        guard()
        // A redirect to the account page means the session is no longer valid.
        if (value.status in setOf(302, 303) && value.location.contains("/account")) {
            throw HubHttpException(401)
        }
        // Any other non-200 status, including a redirect elsewhere, is raised with that status.
        if (value.status != 200) throw HubHttpException(value.status)
        return value
    }

    private suspend fun write(
        path: String,
        fields: Map<String, String>,
        identity: String,
        receipt: (HttpReply) -> Boolean,
        body: RequestBody? = null,
    ): ManagementReceipt {
        guard()
        // A write whose outcome is still unknown must not be sent a second time.
        if (identity in uncertain) throw ManagementUnconfirmed()
        // The identity is marked before sending, so a lost or failed request leaves it blocked.
        uncertain.add(identity)
        val value = try {
            // The form fields are sent only when there is no body, because a multipart body
            // already carries them.
            exchange(path, fields.takeUnless { body != null }, body).also { guard() }
        } catch (failure: CancellationException) {
            // Cancellation passes through unchanged, and the identity stays blocked.
            throw failure
        } catch (failure: HubHttpException) {
            // A 4xx status means the server refused the request, so the same write may be tried
            // again. Any other status keeps it blocked.
            if (failure.status in 400..499) uncertain.remove(identity)
            throw failure
        } catch (failure: ManagementRejected) {
            throw failure
        } catch (failure: Exception) {
            // Any other failure, including the IllegalStateException from guard, becomes
            // ManagementUnconfirmed and keeps the identity blocked.
            throw ManagementUnconfirmed()
        }
        try {
            if (value.status in 400..499) {
                uncertain.remove(identity)
                throw HubHttpException(value.status)
            }
            // A 200 page that shows a non-blank error notice is treated as unknown rather than
            // failed.
            if (value.status == 200) {
                org.jsoup.Jsoup.parse(value.body)
                    .select(".notice.error")
                    .forEach { if (it.text().isNotBlank()) throw ManagementUnconfirmed() }
            }
            if (!receipt(value)) throw ManagementUnconfirmed()
            // The identity is released only after the receipt check and publication both succeed.
            return ManagementContracts.publication(value).also { uncertain.remove(identity) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: HubHttpException) {
            if (failure.status in 400..499) uncertain.remove(identity)
            throw failure
        } catch (failure: ManagementRejected) {
            throw failure
        } catch (failure: Exception) {
            // Parse errors from jsoup, the receipt check or publication become
            // ManagementUnconfirmed with the identity kept.
            throw ManagementUnconfirmed()
        }
    }

    suspend fun company(section: String) = ManagementContracts.company(
        read(ManagementContracts.companyPath(section)).body,
        section,
    )

    suspend fun companySave(draft: CompanyDraft, action: String): ManagementReceipt {
        val path = ManagementContracts.companyPath(draft.section)
        // The page is read first so the fields merge with current values and carry a fresh csrf
        // token.
        val page = read(path)
        val fields = ManagementContracts.companyFields(
            draft,
            ManagementContracts.company(page.body, draft.section),
            action,
        ) + ("csrf" to ManagementContracts.csrf(page.body))
        return write(
            path,
            fields,
            "company:${draft.company?.id}:${draft.id}:$action",
            ManagementContracts::companyReceipt,
        )
    }

    suspend fun website() = ManagementContracts.website(read("/supplier/site.php?lang=zh").body)

    /**
     * The identity holds the draft version and the publish flag, so saving and publishing the same
     * version are tracked separately.
     */
    suspend fun websiteSave(draft: WebsiteDraft, publish: Boolean): ManagementReceipt {
        val page = read("/supplier/site.php?lang=zh")
        val fields = ManagementContracts.websiteFields(
            draft,
            ManagementContracts.website(page.body),
            publish,
        ) + ("csrf" to ManagementContracts.csrf(page.body))
        return write(
            "/supplier/site.php?lang=zh",
            fields,
            "website:${draft.company.id}:${draft.version}:$publish",
            ManagementContracts::siteReceipt,
        )
    }

    /**
     * Each revision gets its own identity, so restoring different revisions does not block one
     * another.
     */
    suspend fun websiteRestore(draft: WebsiteDraft, revision: Long): ManagementReceipt {
        val page = read("/supplier/site.php?lang=zh")
        val fields = ManagementContracts.restoreFields(
            draft,
            ManagementContracts.website(page.body),
            revision,
        ) + ("csrf" to ManagementContracts.csrf(page.body))
        return write(
            "/supplier/site.php?lang=zh",
            fields,
            "website:${draft.company.id}:${draft.version}:restore:$revision",
            ManagementContracts::siteReceipt,
        )
    }

    suspend fun articles(kind: String, lang: String, page: Int, query: String, status: String) =
        ManagementContracts.articles(read(ManagementContracts.articlePath(kind, lang, page, query, status)).body, kind)

    suspend fun articleBatch(
        draft: CompanyArticlePage,
        kind: String,
        lang: String,
        query: String,
        status: String,
        action: String,
        selected: Set<Long>,
        orders: Map<Long, Int>,
    ): ManagementReceipt {
        val path = ManagementContracts.articlePath(kind, lang, draft.page, query, status)
        val page = read(path)
        val fields = ManagementContracts.batchFields(
            draft,
            ManagementContracts.articles(page.body, kind),
            action,
            selected,
            orders,
        ) + ("csrf" to ManagementContracts.csrf(page.body))
        return write(
            path,
            fields,
            "batch:${draft.company.id}:$kind:$action:${selected.sorted()}",
            { ManagementContracts.batchReceipt(it, kind, draft.page, query, status) },
        )
    }

    suspend fun article(kind: String, id: Long, lang: String) =
        ManagementContracts.article(read(ManagementContracts.articlePath(kind, lang, id = id)).body, kind, id)

    suspend fun articleSave(
        edited: CompanyArticleForm,
        lang: String,
        files: List<ManagedArticleFile> = emptyList(),
        progress: (Int) -> Unit = {},
    ): ManagementReceipt {
        // Allows at most three files, and files only when the id is 0.
        require(files.size <= 3 && (edited.id == 0L || files.isEmpty()))
        val path = ManagementContracts.articlePath(edited.kind, lang, id = edited.id)
        val page = read(path)
        val fields = ManagementContracts.articleFields(
            edited,
            ManagementContracts.article(page.body, edited.kind, edited.id),
        ) + ("csrf" to ManagementContracts.csrf(page.body))
        // The fields are still passed to write, but write drops them because this body is not
        // null.
        val body = if (files.isEmpty()) null else ArticleMultipart.body(fields, files, owned, progress)
        return write(
            path,
            fields,
            "article:${edited.company.id}:${edited.kind}:${edited.id}",
            { ManagementContracts.articleReceipt(it, edited.kind) },
            body,
        ).also { progress(100) }
    }

    suspend fun canRespond(id: Long, lang: String): Boolean =
        ManagementContracts.buyingAllowed(read(ManagementContracts.buyingPath(id, lang)).body)

    suspend fun respond(id: Long, lang: String, message: String): ManagementReceipt {
        // The message is checked before any request is made.
        val checked = ManagementContracts.buyingMessage(message)
        val path = ManagementContracts.buyingPath(id, lang)
        val page = read(path)
        // When the page does not allow a response, nothing is written.
        if (!ManagementContracts.buyingAllowed(page.body)) throw HubHttpException(403)
        return write(
            path,
            mapOf(
                "csrf" to org.json.JSONObject(page.body).getString("csrf"),
                "message" to checked,
            ),
            "buying:$id",
            ManagementContracts::buyingReceipt,
        )
    }
}
