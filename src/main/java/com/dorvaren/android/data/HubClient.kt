package com.dorvaren.android.data

import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/** swyHub session client: login cookies, account state and the private inquiry calls. */
class HubClient(
    private val vault: SecretStore,
    internal val articleCache: PublicArticleCache,
    internal val engine: HttpEngine = OkHttpEngine(),
) {
    private var revision = 0
    private val authLock = Mutex()
    private var cookies: List<Cookie> = emptyList()
    private val managementUnconfirmed = mutableSetOf<String>()
    private val inquiryAttempts = InquiryAttempts()
    internal val recorded = mutableSetOf<String>()
    internal val recordKeys = mutableMapOf<String, String>()
    /** Shares one in-flight article fetch between callers. */
    internal val articleFlights = SingleFlight<Article>()

    @Volatile
    var account: Account = Account(); private set

    internal val feedCache = object : LinkedHashMap<String, Any>() {}

    /**
     * The domain must equal swyhub.com exactly, so cookies for other hosts are rejected.
     */
    private fun allowed(cookie: Cookie) =
        cookie.domain == "swyhub.com" &&
            cookie.name.matches(Regex("^(?:PHPSESSID|SWYHUBSESSID|SWYHUBINTEREST|SWYHUBREM|SWYHUBQUICK|swyhub_[A-Za-z0-9_]+)$", RegexOption.IGNORE_CASE))
    private fun load(value: String) {
        // Unparseable lines are dropped, then expired cookies and names outside the allow-list.
        cookies = value.lines().mapNotNull { Cookie.parse("https://swyhub.com".toHttpUrl(), it) }
            .filter { allowed(it) && it.expiresAt > System.currentTimeMillis() }
    }
    private suspend fun persist() {
        // A signed-out session is never written to the vault.
        if (account.signedIn) withContext(Dispatchers.IO) { vault.save("session", cookies.joinToString("\n")) }
    }
    /**
     * Every session change bumps the revision and empties all per-account caches and attempt
     * state, so nothing carries over to the next account.
     */
    private fun changed() { revision++; feedCache.clear(); managementUnconfirmed.clear(); inquiryAttempts.clear(); recorded.clear(); recordKeys.clear() }

    /** SHA-256 hex of the live session cookies, empty when there are none. */
    internal fun inquiryBinding(): String {
        val binding = cookies
            .filter {
                // Only the two session cookies count, sorted by name so cookie order never changes
                // the hash.
                setOf("PHPSESSID", "SWYHUBSESSID").contains(it.name) &&
                    it.expiresAt > System.currentTimeMillis() &&
                    it.matches("https://swyhub.com".toHttpUrl())
            }
            .sortedBy { it.name }
            .joinToString("|") { "${it.name}:${it.value}" }
        // With no live session cookie, no hash is computed.
        if (binding.isEmpty()) return ""
        return MessageDigest.getInstance("SHA-256").digest(binding.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private suspend fun <T> inquiryScope(
        owner: Int,
        block: suspend (InquiryClient, InquiryMailboxClient) -> T,
    ): T = authLock.withLock {
        // Fails with IllegalStateException if the account changed while waiting for the lock.
        check(account.id == owner)
        verifyOwner(owner)
        val startRevision = revision
        // True only while the same owner stays active and no session change has bumped the
        // revision, so clients can drop results from a request that outlived a sign-out or account
        // switch.
        val current = { account.id == owner && revision == startRevision }
        // Writes (with form fields) are checked against the owner before and after the request.
        val exchange: suspend (String, Map<String, String>?) -> HttpReply = { path, fields ->
            if (fields != null) verifyOwner(owner)
            request(path, fields).also { if (fields != null) verifyOwner(owner) }
        }
        try {
            block(
                InquiryClient(
                exchange,
                current,
                { account.signedIn },
                ::inquiryBinding,
                inquiryAttempts,
                ),
                InquiryMailboxClient(
                    exchange,
                    { current() && owner > 0 && account.signedIn },
                    managementUnconfirmed,
                ),
            )
        } catch (error: HubHttpException) {
            // Only a 401 for the still-active owner signs out; a stale owner's 401 is rethrown
            // without touching the newer session.
            if (error.status == 401 && account.signedIn && account.id == owner) clearActive()
            throw error
        }
    }

    /** Confirms with the server that [owner] is still signed in; otherwise signs out and fails with 401. */
    private suspend fun verifyOwner(owner: Int) {
        // Owners of zero or below skip the server check.
        if (owner <= 0) return
        val current = status()
        if (!current.signedIn || current.id != owner) {
            clearActive()
            throw HubHttpException(401)
        }
    }

    suspend fun inquiryForm(target: InquiryTarget, owner: Int): InquiryFormState =
        inquiryScope(owner) { client, _ -> client.read(target) }
    suspend fun sendInquiry(target: InquiryTarget, input: InquiryInput, owner: Int): InquiryReceipt =
        inquiryScope(owner) { client, _ -> client.send(target, input) }
    suspend fun newInquiry(target: InquiryTarget, owner: Int): InquiryFormState =
        inquiryScope(owner) { client, _ ->
            inquiryAttempts.newAfterConfirmed(target)
            client.read(target)
        }
    suspend fun inquiryInbox(page: Int, lang: String, owner: Int): InquiryInbox =
        inquiryScope(owner) { client, mailbox -> client.inbox(page, lang, mailbox::read) }
    suspend fun inquiryRecord(key: InquiryKey, lang: String, owner: Int): InquiryRecord =
        inquiryScope(owner) { client, mailbox -> client.record(key, lang, mailbox::read) }

}
