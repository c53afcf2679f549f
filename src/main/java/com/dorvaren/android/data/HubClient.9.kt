package com.dorvaren.android.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

data class NativeEntry(val sessionId: Int, val selector: String)

class HubClient(context: Context) {

    /**
     * Redirects are not followed here, so a 3xx reply reaches the caller with its own status
     * instead of being replaced by the target page.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(35, TimeUnit.SECONDS)
        .readTimeout(95, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Media downloads may follow redirects and get longer limits: 240 s between reads, 300 s for
     * the whole call.
     */
    private val mediaDownloadClient = OkHttpClient.Builder()
        .connectTimeout(35, TimeUnit.SECONDS)
        .readTimeout(240, TimeUnit.SECONDS)
        .callTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    private val jsonUtility = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PreferenceFile, Context.MODE_PRIVATE)
    /**
     * Serializes account calls, so the session check, the CSRF fetch and the form post run without
     * another call between them.
     */
    private val authLock = Mutex()

    @Volatile private var activeEntry: NativeEntry? = null
    @Volatile private var validEntry: NativeEntry? = null
    @Volatile private var account = Account(0, "")

    private fun ready(expectedUser: Int): Boolean {
        return account.signedIn && account.id == expectedUser && activeEntry != null
    }

    suspend fun discussion(id: Long, owner: Int): DiscussionResult = authLock.withLock {
        check(account.signedIn && account.id == owner)
        require(id > 0)
        val reply = request("/native/discussion/?draft=$id")
        // The reply must be a submission or carry the requested draft, else
        // IllegalArgumentException.
        DiscussionContracts.parse(reply.body, reply.status).also { result ->
            require(result.submitted || result.draft?.id == id)
        }
    }

    suspend fun discussionAction(
        action: String,
        fields: Map<String, String>,
        owner: Int = account.id
    ): DiscussionResult = authLock.withLock {
        check(account.signedIn && account.id == owner)
        DiscussionContracts.validateAction(action, fields)
        // A fresh CSRF token is read from the summary tab before every post.
        val csrf = memberEnvelope(MemberQuery(tab = "summary")).csrf
        // "finish" may wait up to 120 s; other actions wait 25 s.
        val timeout = if (action == "finish") 120L else 25L
        val reply = request(
            path = "/native/discussion/",
            form = fields + mapOf("csrf" to csrf, "action" to action),
            timeoutSeconds = timeout
        )
        DiscussionContracts.parse(reply.body, reply.status).also { result ->
            val expectedDraft = fields.getValue("draft").toLong()
            // A draft id of 0 or less skips the match. A missing "draft" field throws
            // NoSuchElementException, and a non-numeric one throws NumberFormatException.
            require(expectedDraft <= 0L || result.draft == null || result.draft.id == expectedDraft)
        }
    }

    suspend fun verifyMember(
        edited: MemberVerification,
        language: String,
        owner: Int = account.id
    ): MemberPage = authLock.withLock {
        check(account.signedIn && account.id == owner)
        val current = memberEnvelope(
            MemberQuery(tab = "verify", language = language)
        ).page.verification ?: MemberVerification()
        val submitted = MemberContracts.verificationFields(edited, current)
        val csrf = memberEnvelope(MemberQuery(tab = "summary", language = language)).csrf
        val reply = request(
            path = "/native/member/",
            form = submitted + mapOf("csrf" to csrf, "action" to "verify")
        )
        if (reply.status != 200) throw HubHttpException(reply.status)
        val result = MemberContracts.parse(reply.body)
        // A blank confirmation message throws IllegalStateException.
        check(result.message.isNotBlank())
        // Reload the verify tab and carry over the server's confirmation message.
        memberEnvelope(MemberQuery(tab = "verify", language = language)).page.copy(
            message = result.message
        )
    }

    private data class HttpReply(val status: Int, val body: String)

    private data class DownloadedMedia(
        val bytes: ByteArray,
        val contentType: String,
        val finalUrl: String
    )

}
