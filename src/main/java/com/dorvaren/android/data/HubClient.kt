/*
 * Keeps one signed-in web session for a hub server and sends every cookie-bearing call through the
 * private request(). request() attaches matching unexpired cookies, merges any Set-Cookie replies
 * back into the jar, saves the jar after 2xx or 3xx replies, and signs out when a 401 arrives
 * while signed in. Nearly every public operation holds authLock, checks that the caller's owner id
 * is the current account, and then either works inline or builds a short-lived sub-client. The
 * sub-client gets a request lambda and a "still current" closure that compares a saved revision.
 * Sign-in, sign-out, registration and most member writes GET a page for a csrf token, POST a form,
 * and confirm the result by a redirect or a follow-up read. Any session change goes through
 * changed(), which bumps the revision and empties the per-session caches.
 */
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
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.NonCancellable
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject

/** swyHub session client: login cookies, account state and the private inquiry calls. */
class HubClient(
    private val vault: SecretStore,
    internal val articleCache: PublicArticleCache,
    internal val engine: HttpEngine = OkHttpEngine(),
) {
    /**
     * Bumped by changed(). Scopes save it when they start, and their current-check closures
     * compare against it, so a sub-client made before a sign-in, sign-out or restore reports
     * itself stale. It is also the prefix of every feed cache key.
     */
    private var revision = 0
    /**
     * Serializes the operations that read or replace the session. kotlinx Mutex is not reentrant,
     * so code inside a locked block calls the private helpers (request, status, clearActive,
     * memberEnvelope) and never another public locked method; doing so would suspend forever.
     */
    private val authLock = Mutex()
    /**
     * The cookie jar. It is an immutable list that is reassigned whole by load(), request() and
     * clearActive(), and it only ever holds cookies that passed allowed().
     */
    private var cookies: List<Cookie> = emptyList()
    /**
     * Shared by reference with the mailbox, management and article social clients, and emptied by
     * changed() so nothing in it outlives a session.
     */
    private val managementUnconfirmed = mutableSetOf<String>()
    /**
     * Passed to each InquiryClient and used by newInquiry(); changed() empties it on every session
     * change.
     */
    private val inquiryAttempts = InquiryAttempts()
    /**
     * Emptied together with recordKeys by changed(), so entries never carry over from one session
     * to the next.
     */
    internal val recorded = mutableSetOf<String>()
    internal val recordKeys = mutableMapOf<String, String>()
    /** Shares one in-flight article fetch between callers. */
    internal val articleFlights = SingleFlight<Article>()

    @Volatile
    var account: Account = Account(); private set

    /**
     * Keyed by "revision:url" in feed(), and also cleared by changed(), so a page fetched under
     * one session is never served under another.
     */
    internal val feedCache = FeedCache()

    /**
     * The domain must equal the host of ORIGIN exactly, so cookies for other hosts are rejected.
     */
    private fun allowed(cookie: Cookie) =
        cookie.domain == ORIGIN.toHttpUrl().host &&
            cookie.name.matches(Regex("^(?:PHPSESSID|SWYHUBSESSID|SWYHUBINTEREST|SWYHUBREM|SWYHUBQUICK|swyhub_[A-Za-z0-9_]+)$", RegexOption.IGNORE_CASE))
    /**
     * Takes newline-separated cookie strings (the format persist() writes) and parses each against
     * ORIGIN. Lines that fail to parse, fail allowed() or have already expired are dropped, and
     * the result replaces the whole jar rather than adding to it.
     */
    private fun load(value: String) {
        cookies = value.lines().mapNotNull { Cookie.parse(ORIGIN.toHttpUrl(), it) }
            .filter { allowed(it) && it.expiresAt > System.currentTimeMillis() }
    }
    /**
     * Writes nothing while account.signedIn is false. This means the cookies collected during a
     * sign-in attempt reach the vault only after status() has confirmed the account.
     */
    private suspend fun persist() {
        if (account.signedIn) withContext(Dispatchers.IO) { vault.save("session", cookies.joinToString("\n")) }
    }
    /**
     * Bumps the revision and empties all five per-session caches at once. Sign-in, restore, forget
     * and clearActive call it, so no cached feed, attempt or record outlives the session it came
     * from.
     */
    private fun changed() { revision++; feedCache.clear(); managementUnconfirmed.clear(); inquiryAttempts.clear(); recorded.clear(); recordKeys.clear() }

    /** SHA-256 hex of the live session cookies, empty when there are none. */
    internal fun inquiryBinding(): String {
        // Only the two session cookie names count, and only while they are unexpired and match
        // ORIGIN. Sorting by name makes the hash independent of jar order: cookies PHPSESSID=a and
        // SWYHUBSESSID=b always give "PHPSESSID:a|SWYHUBSESSID:b".
        val binding = cookies
            .filter {
                setOf("PHPSESSID", "SWYHUBSESSID").contains(it.name) &&
                    it.expiresAt > System.currentTimeMillis() &&
                    it.matches(ORIGIN.toHttpUrl())
            }
            .sortedBy { it.name }
            .joinToString("|") { "${it.name}:${it.value}" }
        // With no live session cookie the binding is the empty string, not the hash of an empty
        // input.
        if (binding.isEmpty()) return ""
        // Each of the 32 digest bytes becomes two lowercase hex digits, so a non-empty binding is
        // always 64 characters long.
        return MessageDigest.getInstance("SHA-256").digest(binding.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Runs block under authLock with an inquiry client and a mailbox client that share one
     * exchange lambda. Both clients see the revision saved here, so a session change during the
     * block makes their current checks fail.
     */
    private suspend fun <T> inquiryScope(
        owner: Int,
        block: suspend (InquiryClient, InquiryMailboxClient) -> T,
    ): T = authLock.withLock {
        // A mismatched owner fails with IllegalStateException before any network call is made.
        check(account.id == owner)
        // Asks the server once before any inquiry work; owner values of 0 or below skip this round
        // trip.
        verifyOwner(owner)
        // Saved after verifyOwner, because a failed verification calls clearActive(), which bumps
        // the revision before the exception is thrown.
        val startRevision = revision
        // current is true only while the same owner is signed in and no changed() has run since
        // the scope began.
        val current = { account.id == owner && revision == startRevision }
        // Writes (with form fields) are checked against the owner before and after the request.
        val exchange: suspend (String, Map<String, String>?) -> HttpReply = { path, fields ->
            if (fields != null) verifyOwner(owner)
            request(path, fields).also { if (fields != null) verifyOwner(owner) }
        }
        // The try covers only the block; a 401 from verifyOwner above already signed out before it
        // was thrown.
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
            // Signs out only when the failing owner is still the active signed-in account, then
            // rethrows so the caller still sees the 401.
            if (error.status == 401 && account.signedIn && account.id == owner) clearActive()
            throw error
        }
    }

    /** Confirms with the server that [owner] is still signed in; otherwise signs out and fails with 401. */
    private suspend fun verifyOwner(owner: Int) {
        // Owner 0 or below returns at once with no server call, so guest-owned scopes run without
        // confirmation.
        if (owner <= 0) return
        // status() throws HubHttpException for any non-200 reply, and that failure propagates
        // without signing out.
        val current = status()
        // Both a signed-out reply and a reply for a different account id count as a lost session.
        if (!current.signedIn || current.id != owner) {
            clearActive()
            throw HubHttpException(401)
        }
    }

    /**
     * Reads the inquiry form for target through the inquiry client; the mailbox client goes unused
     * here.
     */
    suspend fun inquiryForm(target: InquiryTarget, owner: Int): InquiryFormState =
        inquiryScope(owner) { client, _ -> client.read(target) }
    suspend fun sendInquiry(target: InquiryTarget, input: InquiryInput, owner: Int): InquiryReceipt =
        inquiryScope(owner) { client, _ -> client.send(target, input) }
    suspend fun newInquiry(target: InquiryTarget, owner: Int): InquiryFormState =
        inquiryScope(owner) { client, _ ->
            inquiryAttempts.newAfterConfirmed(target)
            client.read(target)
        }
    /**
     * Inbox page and single record come from the mailbox client; its current check also requires a
     * positive owner and a signed-in account.
     */
    suspend fun inquiryInbox(page: Int, lang: String, owner: Int): InquiryInbox =
        inquiryScope(owner) { client, mailbox -> mailbox.inquiryInbox(page, lang) }
    suspend fun inquiryRecord(key: InquiryKey, lang: String, owner: Int): InquiryRecord =
        inquiryScope(owner) { client, mailbox -> mailbox.inquiryRecord(key, lang) }


    /**
     * Mailbox writes go through the exchange lambda, which verifies the owner before and after any
     * request that carries form fields.
     */
    suspend fun inquiryAction(key: InquiryKey, lang: String, action: String, value: String, owner: Int): InquiryRecord =
        inquiryScope(owner) { _, mailbox -> mailbox.inquiryAction(key, lang, action, value) }

    /**
     * Requires a positive, signed-in owner that matches the local account, and confirms it with
     * the server before building the client. The return from inside withLock releases the lock on
     * the way out, because withLock unlocks in a finally block.
     */
    private suspend fun <T> recommendationScope(i: Int, block: suspend (RecommendationClient) -> T): T {
        authLock.withLock {
            check(i > 0 && account.signedIn && account.id == i)
            // Must run before rev is saved: a failed check throws 401 after clearActive() has
            // already bumped the revision.
            verifyRecommendation(this, i)
            val rev = revision
            val client = RecommendationClient(
                { path, query ->
                    if (query != null) verifyRecommendation(this, i)
                    // Reads (query == null) skip the server check; writes are bracketed by a check
                    // before and after, so a write that lands just as the session ends still
                    // surfaces as 401.
                    request(path, query).also { if (query != null) verifyRecommendation(this, i) }
                },
                { account.signedIn && account.id == i && revision == rev },
            )
            return block(client)
        }
    }

    // Confirms with the server that account i is still the signed-in one; otherwise signs out and fails with 401.
    private suspend fun verifyRecommendation(client1: HubClient, i: Int) {
        // A non-200 reply from status() throws its own HubHttpException, which propagates without
        // signing out.
        val account = client1.status()
        if (account.signedIn && account.id == i) return
        client1.clearActive()
        throw HubHttpException(401)
    }

    /**
     * The three recommendation entry points differ only in which RecommendationClient request they
     * run inside the scope.
     */
    suspend fun recommendations(owner: Int): RecommendationPrefs =
        recommendationScope(owner) { it.recommendationsRequest() }

    suspend fun saveRecommendations(prefs: RecommendationPrefs, clear: Boolean, owner: Int): RecommendationPrefs =
        recommendationScope(owner) { it.saveRecommendationsRequest(prefs, clear, this) }

    suspend fun recordRead(item: FeedItem, owner: Int): Boolean =
        recommendationScope(owner) { it.recordReadRequest(item, this) }

    /**
     * Unlike the inquiry, recommendation and article scopes, this scope makes no server round
     * trip; it checks only the local account and the saved revision. Its request lambda also
     * forwards a raw body for uploads.
     */
    private suspend fun <T> management(i: Int, block: suspend (ManagementClient) -> T): T {
        authLock.withLock {
            check(account.signedIn && account.id == i && i > 0)
            val rev = revision
            val client = ManagementClient(
                { path, query, body -> request(path, query, body) },
                { account.signedIn && account.id == i && revision == rev },
                managementUnconfirmed,
            )
            return block(client)
        }
    }

    /**
     * Checks only account.id, not signedIn, so a guest owner id matches a signed-out account. The
     * server check inside verifyArticleScope is skipped for owners of 0 or below.
     */
    private suspend fun <T> articleScope(i: Int, block: suspend (ArticleSocialClient) -> T): T {
        authLock.withLock {
            check(account.id == i)
            val rev = revision
            // rev is saved before this check. If the check signs out, it throws, so the stale
            // revision is never handed to a client.
            verifyArticleScope(i, this)
            val client = ArticleSocialClient(
                { path, query ->
                    if (query != null) verifyArticleScope(i, this)
                    request(path, query).also { if (query != null) verifyArticleScope(i, this) }
                },
                { account.id == i && revision == rev },
                { account.signedIn },
                managementUnconfirmed,
            )
            return block(client)
        }
    }


    // Drops the active session when the signed-in account no longer matches the owner.
    private suspend fun verifyArticleScope(owner:Int, client:HubClient){
        // Owner 0 or below returns without contacting the server, matching verifyOwner.
        if (owner <= 0) return
        val current = client.status()
        if (!current.signedIn || current.id != owner) {
            client.clearActive()
            throw HubHttpException(401)
        }
    }
    /**
     * Reads article social data inside articleScope; like articleAction below, it gets an owner
     * check and a server confirmation for positive owners.
     */
    suspend fun articleSocial(url:String,owner:Int) = articleScope(owner){it.articleSocialRequest(url)}
    private suspend fun <T> feedLikeScope(owner:Int,block:suspend (FeedLikesClient)->T):T = authLock.withLock{
        // Any 401 from the block signs out whenever owner is positive, without first checking
        // which account is active, then rethrows. The boolean passed last tells the client whether
        // the owner is a real account.
        try{check(account.id==owner);val scoped=revision;block(FeedLikesClient({method,path->request(method,path)},{guardFeedLikeScope(owner,scoped)},owner>0))}catch(failed:HubHttpException){if(failed.status==401&&owner>0)clearActive();throw failed}
    }
    /**
     * ensureActive throws CancellationException if the calling coroutine was cancelled. Only then
     * does the owner and revision check run, and a failure there throws IllegalStateException.
     */
    private suspend fun guardFeedLikeScope(owner:Int,scoped:Int){currentCoroutineContext().ensureActive();check(account.id==owner&&revision==scoped)}
    /**
     * Reading likes for a list of keys and toggling one key share the same scope and the same 401
     * handling.
     */
    suspend fun feedLikes(keys:List<String>,owner:Int)=feedLikeScope(owner){it.feedLikes(keys)}
    suspend fun feedLike(key:String,owner:Int)=feedLikeScope(owner){it.feedLike(key,owner,this)}
    suspend fun articleAction(url:String,action:String,target:String,comment:Long,owner:Int)=articleScope(owner){it.action(url,action,target,comment)}

    // The native reader (ReaderContracts): one path per article, read with GET and written with POST under the
    // csrf of a fresh read.
    private suspend fun <T> readerScope(owner: Int, block: suspend () -> T): T = authLock.withLock {
        // The reader scope checks only the owner id and adds no revision or server check; each
        // call runs entirely inside the lock.
        check(account.id == owner)
        block()
    }
    /**
     * Every reader write does its own GET and takes the csrf field from that reply, so the token
     * is never reused across calls.
     */
    private suspend fun readerCsrf(url: String) = ReaderContracts.reply(request(ReaderContracts.path(url))).getString("csrf")
    suspend fun readerContext(url: String, owner: Int): ReaderContext =
        readerScope(owner) { ReaderContracts.context(ReaderContracts.reply(request(ReaderContracts.path(url)))) }
    suspend fun readerAction(url: String, action: String, fields: Map<String, String>, owner: Int): JSONObject = readerScope(owner) {
        // Fetched inside the same lock hold as the POST it protects.
        val csrf = readerCsrf(url)
        // In Kotlin map addition the right-hand map wins, so action and csrf replace any
        // same-named entries the caller put in fields.
        ReaderContracts.reply(request(ReaderContracts.path(url), fields + mapOf("action" to action, "csrf" to csrf)))
    }
    /** Uploads [upload] as the comment image [token]; with no upload, reads the image again for a fresh signed url. */
    suspend fun readerImage(url: String, token: String, upload: MemberUpload?, owner: Int): ReaderImage = readerScope(owner) {
        // The path for upload and refresh is built from the article url plus "upload" and the
        // token.
        val path = ReaderContracts.path(url, "upload", token)
        // With no upload the body is null, so request() sends a plain GET. With an upload the
        // multipart body also raises request()'s timeout to 120 seconds.
        val body = upload?.let {
            MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("csrf", readerCsrf(url))
                .addFormDataPart("image", it.name, it.data.toRequestBody(it.mime.toMediaTypeOrNull())).build()
        }
        // The same reply parsing serves both the upload reply and the refresh read.
        ReaderContracts.upload(ReaderContracts.reply(request(path, body = body)))
    }

    /**
     * Each of these management entry points is a one-line delegation: the scope checks the owner
     * and revision, and the named ManagementClient call does the work.
     */
    suspend fun companyDraft(section:String,owner:Int)=management(owner){it.companyDraft(section)}
    suspend fun saveCompany(draft:CompanyDraft,action:String,owner:Int)=management(owner){it.companySaveRequest(draft,action)}
    suspend fun websiteDraft(owner:Int)=management(owner){it.loadWebsiteDraft()}
    suspend fun saveWebsite(draft:WebsiteDraft,publish:Boolean,owner:Int)=management(owner){it.websiteSaveRequest(draft,publish)}
    suspend fun restoreWebsite(draft:WebsiteDraft,revision:Long,owner:Int)=management(owner){it.websiteRestoreRequest(draft,revision)}
    suspend fun companyArticleBatch(draft:CompanyArticlePage,kind:String,lang:String,query:String,filter:String,action:String,selected:Set<Long>,orders:Map<Long,Int>,owner:Int)=management(owner){it.articleBatch(draft,kind,lang,query,filter,action,selected,orders)}
    suspend fun companyArticles(kind:String,lang:String,page:Int,query:String,filter:String,owner:Int)=management(owner){it.articles(kind,lang,page,query,filter)}
    suspend fun companyArticle(kind:String,id:Long,lang:String,owner:Int)=management(owner){it.article(kind,id,lang)}
    /**
     * files defaults to empty and progress to a no-op, so callers that only save text pass
     * neither.
     */
    suspend fun saveCompanyArticle(draft:CompanyArticleForm,lang:String,owner:Int,files:List<ManagedArticleFile> = emptyList(),progress:(Int)->Unit = {})=management(owner){it.companyArticleSaveRequest(draft,lang,files,progress)}
    suspend fun canRespond(id:Long,lang:String,owner:Int)=management(owner){it.canRespond(id,lang)}
    suspend fun respond(id:Long,lang:String,message:String,owner:Int)=management(owner){it.respond(id,lang,message)}
    /**
     * Locks by hand, with the same effect as withLock. lock() sits outside the try, so a
     * cancellation while waiting never calls unlock() on a mutex this call does not hold.
     */
    private suspend fun <T> learningScope(owner:Int,block:suspend (LearningSocialClient)->T):T{authLock.lock();return try{check(account.id==owner);val scoped=revision;block(LearningSocialClient({method,path->request(method,path)},{account.id==owner&&revision==scoped}))}finally{authLock.unlock()}}
    suspend fun learningSocial(url:String,cursor:String,owner:Int)=learningScope(owner){it.learningSocialRequest(url,cursor,this)}

    /**
     * Stricter than learningSocial: an action needs a signed-in account and a positive owner, on
     * top of the scope's owner check.
     */
    suspend fun learningAction(url: String, action: String, body: String, requestId: String, owner: Int): LearningSocial = learningScope(owner) { active ->
        if (!account.signedIn || owner <= 0) throw IllegalStateException("Check failed.")
        try {
            active.action(url, action, body, requestId)
        } catch (error: HubHttpException) {
            // Signs out on 401 only if still signed in, since request() may already have cleared
            // the session for the same reply.
            if (error.status == 401 && account.signedIn) clearActive()
            throw error
        }
    }

    /**
     * Resets memory before storage: account and cookies are emptied, then changed() bumps the
     * revision so every open sub-client reports stale, and only then is the stored session
     * removed. The quick-login entry is left in place.
     */
    internal suspend fun clearActive() {
        account = Account()
        cookies = emptyList()
        changed()
        withContext(Dispatchers.IO) { vault.clear("session") }
    }

    private suspend fun request(
        path: String,
        fields: Map<String, String>? = null,
        body: RequestBody? = null,
        timeout: Long = 25,
        accept: String = "application/json, text/html"
    ): HttpReply {
        // Only plain absolute paths on the hub host are accepted.
        require(path.startsWith('/') && !path.startsWith("//") && !path.contains("..") && !path.contains('\\'))
        // The path check above means this concatenation can only address ORIGIN's own host.
        val url = (ORIGIN + path).toHttpUrl()
        val requestBuilder = Request.Builder()
            .url(url)
            .header("User-Agent", "DorvarenAndroid/0.4.3")
            .header("Accept", accept)
            .header("Cache-Control", "no-cache, no-store")
        // A multipart body gets 120 seconds whatever timeout was asked for, so an upload passed
        // with the default 25 ends up with 120.
        val requestTimeout = if (body?.contentType()?.type == "multipart") 120L else timeout
        // Carries the chosen seconds on the request as a tag keyed by the HubTimeout class.
        requestBuilder.tag(HubTimeout::class.java, HubTimeout(requestTimeout))
        // Only unexpired cookies that OkHttp's Cookie.matches accepts for this url (domain, path
        // and secure flag) are sent, joined as "a=1; b=2".
        val cookie = cookies
            .filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
            .joinToString("; ") { "${it.name}=${it.value}" }
        if (cookie.isNotEmpty()) requestBuilder.header("Cookie", cookie)
        // Form fields turn the request into a POST with a url-encoded body. With neither fields
        // nor body it stays a GET.
        if (fields != null) {
            val form = FormBody.Builder()
            fields.forEach { (name, value) -> form.add(name, value) }
            requestBuilder.post(form.build())
        }
        if (body != null) {
            // A raw body and form fields together are rejected with IllegalArgumentException.
            require(fields == null)
            requestBuilder.post(body)
        }
        val result = engine.exchange(requestBuilder.build())
        // Stops here if the caller was cancelled during the exchange, before any reply cookie is
        // applied.
        coroutineContext.ensureActive()
        // Each allowed Set-Cookie replaces the jar entry with the same name and path. An
        // already-expired replacement is filtered out, which deletes that cookie: a reply with an
        // expiry in the past removes SWYHUBSESSID from the jar.
        Cookie.parseAll(url, result.headers).filter(::allowed).forEach { value ->
            cookies = cookies.filterNot { it.name == value.name && it.path == value.path } +
                listOf(value).filter { it.expiresAt > System.currentTimeMillis() }
        }
        // A 401 while signed in clears the session and throws. A 401 while signed out is returned
        // like any other status.
        if (result.status == 401 && account.signedIn) {
            clearActive()
            throw HubHttpException(result.status)
        }
        // Redirects count as success here, so the cookies a login or logout 302/303 sets are saved
        // at once.
        if (result.status in 200..399) persist()
        return result
    }

    /**
     * The one server check of who is signed in; any non-200 reply throws, and callers use the
     * parsed Account to compare ids.
     */
    internal suspend fun status(): Account {
        val response = request("/native/session/")
        if (response.status != 200) throw HubHttpException(response.status)
        return Contracts.account(response.body)
    }

    /**
     * Rebuilds the session from the vault at startup. The separate "account" entry is always
     * cleared, and an empty stored session returns the current account without any network call.
     */
    suspend fun restore(): Account = authLock.withLock {
        val text = withContext(Dispatchers.IO) {
            vault.clear("account")
            vault.read("session").orEmpty()
        }
        if (text.isEmpty()) return@withLock account
        // The stored cookies replace the jar, and changed() runs before the status call so no
        // cache from an earlier session survives.
        load(text)
        changed()
        try {
            account = status()
            // Keeps the session saved when the server confirms it; otherwise the stored session is
            // wiped through clearActive().
            if (account.signedIn) persist() else clearActive()
        } catch (error: Exception) {
            cookies = emptyList()
            account = Account()
            throw error
        }
        account
    }

    /**
     * Password login needs a non-blank login and a non-empty password; quick login ignores both
     * and relies on the stored quick cookie.
     */
    suspend fun signIn(login: String, password: String, quick: Boolean = false): Account {
        authLock.withLock {
            require(quick || (login.trim().isNotEmpty() && password.isNotEmpty())) { "请输入账号和密码" }
            // Starts from a clean state: the old session is dropped locally and in storage before
            // anything is sent.
            clearActive()
            if (quick) {
                // The stored quick cookie is loaded into the now-empty jar so the login form
                // request carries it.
                val quickCookie = withContext(Dispatchers.IO) { vault.read("quick").orEmpty() }
                check(quickCookie.isNotEmpty()) { "快捷登录已失效，请输入账号和密码" }
                load(quickCookie)
            }
            try {
                // The GET supplies the csrf token that the POST must echo.
                val page = request("/account/?lang=zh")
                check(page.status == 200) { throw HubHttpException(page.status) }
                // Quick login sends only the csrf and the action; the credentials and remember
                // flag are added for password login.
                val fields = mutableMapOf(
                    "csrf" to Contracts.csrf(page.body),
                    "action" to if (quick) "quick_login" else "login"
                )
                if (!quick) {
                    fields += mapOf("login" to login.trim(), "password" to password, "remember" to "1")
                }
                val response = request("/account/?lang=zh", fields)
                // Only a 302 or 303 counts as success; any other status is turned into a failure
                // built from the reply body.
                if (response.status !in setOf(302, 303)) throw SessionRules.failure(response.body)
                Contracts.accountRedirect(response.location)
                // The redirect alone is not enough: the session endpoint must report a signed-in
                // account before anything is saved.
                account = status()
                check(account?.signedIn == true) { "登录状态尚未确认，请重试" }
                // Saves only now that account.signedIn is true; the persist() calls made during
                // the request steps above wrote nothing.
                persist()
                // Only a well-formed quick-login cookie is kept for later quick sign-in.
                val newQuick = cookies.firstOrNull { it.name == "SWYHUBQUICK" && Regex("""v2\.[a-f0-9]{24}\.[a-f0-9]{64}""").matches(it.value) }
                // The legacy account entry is always cleared, and the quick entry is replaced or
                // removed to match this login.
                withContext(Dispatchers.IO) {
                    vault.clear("account")
                    if (newQuick != null) vault.save("quick", newQuick.toString()) else vault.clear("quick")
                }
                // Bumps the revision last, so any cache filled while signing in is dropped.
                changed()
                return account!!
            } catch (exception: Exception) {
                // An expired quick login also drops the stored credentials.
                if (exception is AuthException && exception.problem == AuthProblem.EXPIRED_QUICK_LOGIN) {
                    // NonCancellable lets this cleanup finish even when the failure is itself a
                    // cancellation.
                    withContext(NonCancellable + Dispatchers.IO) { vault.clear("quick"); vault.clear("account") }
                }
                // Whatever failed, the half-built session is discarded before rethrowing.
                withContext(NonCancellable) { clearActive() }
                throw exception
            }
        }
    }

    /**
     * Reads the vault without taking authLock and without any network call.
     */
    suspend fun hasSavedLogin(): Boolean = withContext(Dispatchers.IO) { vault.read("quick").orEmpty().isNotEmpty() }

    // Logs out on the server when signed in, confirms the signed-out state, then clears local state.
    suspend fun signOut() = authLock.withLock {
        if (account.signedIn) {
            // 先取 /account/ 页面，从中拿到提交 logout 所需的 csrf。
            val page = request("/account/?lang=zh")
            // Without the account page there is no csrf, so logout stops with the local session
            // still in place.
            if (page.status != 200) throw HubHttpException(page.status)
            // The logout form echoes the csrf taken from the page just fetched.
            val reply = request("/account/?lang=zh", mapOf("csrf" to Contracts.csrf(page.body), "action" to "logout"))
            // These constants are 302 and 303, the same redirect pair the other account forms
            // accept.
            if (reply.status !in setOf(HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER)) {
                error("退出未完成，请重试")
            }
            Contracts.accountRedirect(reply.location)
            // A server that still reports signed in fails the call, and the local session stays in
            // place.
            if (status().signedIn) error("退出状态尚未确认，请重试")
        }
        // Reached also when nothing was signed in, so the local state and the stored session are
        // always cleared on success.
        clearActive()
    }

    /**
     * Asks the server to drop the remembered login, then wipes every stored entry whatever the
     * outcome. It returns whether the hub confirmed, or true when nothing was stored.
     */
    suspend fun forget(): Boolean {
        authLock.withLock {
            // Refuses while signed in, so an active session is never thrown away here.
            if (account.signedIn) throw IllegalStateException("请先退出当前账号")
            var forgotten = false
            try {
                val quick = withContext(Dispatchers.IO) { vault.read("quick").orEmpty() }
                if (quick.isEmpty()) {
                    forgotten = true
                } else {
                    // The stored quick cookie becomes the whole jar, so the forget request is made
                    // as the remembered login.
                    load(quick)
                    val page = request("/account/?lang=zh")
                    val reply = request("/account/?lang=zh", mapOf("csrf" to Contracts.csrf(page.body), "action" to "forget_login"))
                    // Only a redirect counts as confirmation; any other status leaves forgotten
                    // false, but the wipe still runs.
                    if (reply.status == 302 || reply.status == 303) {
                        Contracts.accountRedirect(reply.location)
                        forgotten = true
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown instead of being swallowed by the general catch below,
                // and the finally block still runs.
                throw e
            } catch (e: Exception) {
                // The hub did not confirm; the local session is still wiped below.
            } finally {
                // NonCancellable ensures the three stored entries are removed even when the call
                // is being cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    listOf("session", "quick", "account").forEach { vault.clear(it) }
                }
                cookies = emptyList()
                changed()
            }
            // The return sits outside the try, so a swallowed failure still returns false after
            // the wipe.
            return forgotten
        }
    }

    /**
     * Validates on the device first: a password of at least 12 characters, a trimmed display name
     * of 2 to 120 characters, and a mail address matching the simple pattern below.
     */
    suspend fun register(email: String, password: String, name: String): String {
        authLock.withLock {
            if (account.signedIn) throw IllegalStateException("请先退出当前账号")
            if (password.length < 12) throw IllegalArgumentException("请输入有效邮箱、2至120字昵称和至少12位密码")
            val display = name.trim()
            val mail = email.trim()
            if (display.length !in 2..120 || email.length > 190 || !Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(mail)) {
                throw IllegalArgumentException("请输入有效邮箱、2至120字昵称和至少12位密码")
            }
            val page = request("/account/?lang=zh")
            if (page.status != 200) throw HubHttpException(page.status)
            val reply = request("/account/?lang=zh", mapOf("csrf" to Contracts.csrf(page.body), "action" to "register", "email" to mail, "password" to password, "display_name" to display, "website" to ""))
            // A non-redirect reply carries the server's notice as the error, with a fixed fallback
            // when the notice is empty.
            if (reply.status !in setOf(302, 303)) {
                val notice = Contracts.notice(reply.body).ifEmpty { "注册未完成，请稍后重试" }
                throw IllegalStateException(notice)
            }
            Contracts.accountRedirect(reply.location)
            // Registration does not sign in, and the account stays unchanged.
            return "注册已提交，请在邮箱中完成验证后登录"
        }
    }

    /**
     * Needs a signed-out state and a trimmed address that matches EmailRegex before any request is
     * made.
     */
    suspend fun resend(email: String): String = authLock.withLock {
        check(!account.signedIn) { "请先退出当前账号" }
        require(EmailRegex.matches(email.trim())) { "请输入有效邮箱" }
        val page = request("/account/?lang=zh")
        if (page.status != 200) throw HubHttpException(page.status)
        val reply = request(
            "/account/?lang=zh",
            mapOf("csrf" to Contracts.csrf(page.body), "action" to "resend", "email" to email.trim()),
        )
        if (reply.status != 302 && reply.status != 303) throw IllegalStateException(Contracts.notice(reply.body).ifEmpty { "验证邮件请求未确认，请稍后重试" })
        Contracts.accountRedirect(reply.location)
        // The redirect target is read again so the server's notice can be returned; the fixed text
        // is used when that notice is empty.
        val followed = request("/account/?lang=zh")
        if (followed.status != 200) throw HubHttpException(followed.status)
        Contracts.notice(followed.body).ifEmpty { "已提交验证邮件请求，请检查邮箱" }
    }

    /**
     * Bypasses request(): no cookies, no authLock and no cookie merging. Only "zh" and "en" are
     * accepted, and the whole exchange must finish within 8 seconds.
     */
    suspend fun homePins(language: String): List<FeedItem> {
        require(language in setOf("zh", "en"))
        val reply = withTimeout(8000L) {
            engine.exchange(
                Request.Builder()
                    .url("$ORIGIN/native/home-pins/?lang=$language")
                    .header("Cache-Control", "no-cache").get().build(),
            )
        }
        if (reply.status != 200) throw HubHttpException(reply.status)
        return HomePins.parse(reply.body, language)
    }

    /**
     * Holds authLock so the revision in the cache key and the cookies sent belong to the same
     * session.
     */
    suspend fun feed(key: String, language: String, cursor: String = "", force: Boolean = false): FeedPage = authLock.withLock {
        val url = FeedRequests.url(key, language, cursor)
        val identity = "${revision}:$url"
        val cached = feedCache[identity]
        val now = System.currentTimeMillis()
        // Cached pages are reused for two minutes unless a refresh is forced.
        if (!force && cached != null && now - cached.time in 0..120_000) return cached.page
        // The encoded path and query of the built url are sent, so any escaping done by
        // FeedRequests.url is kept.
        val reply = request(url.encodedPath + "?" + url.encodedQuery)
        if (reply.status != 200) throw HubHttpException(reply.status)
        // The entry is stamped with the time of the reply, not the start time saved in now.
        Contracts.feed(reply.body, language).also { feedCache[identity] = CachedFeed(System.currentTimeMillis(), it) }
    }

    /**
     * Callers must already hold authLock. The member endpoint answers a lost session with a
     * redirect, which is treated as 401 after signing out.
     */
    private suspend fun memberEnvelope(query: MemberQuery): MemberEnvelope {
        if (!account.signedIn || account.id <= 0) throw IllegalStateException("请先登录")
        val reply = request(query.path())
        if (reply.status == 302 || reply.status == 303) { clearActive(); throw HubHttpException(401) }
        if (reply.status != 200) throw HubHttpException(reply.status)
        return MemberContracts.envelope(reply.body)
    }

    /**
     * owner defaults to the current account id, read when the call is made.
     */
    suspend fun member(query: MemberQuery, owner: Int = account.id): MemberPage = authLock.withLock {
        check(account.signedIn && account.id == owner)
        memberEnvelope(query).page
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(35, TimeUnit.SECONDS)
        .readTimeout(95, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(LocalServer)
        .build()

    private val mediaDownloadClient = OkHttpClient.Builder()
        .connectTimeout(35, TimeUnit.SECONDS)
        .readTimeout(240, TimeUnit.SECONDS)
        .callTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .addInterceptor(LocalServer)
        .build()
    private val jsonUtility = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    @Volatile private var activeEntry: NativeEntry? = null
    @Volatile private var validEntry: NativeEntry? = null

    private fun ready(expectedUser: Int): Boolean {
        return account.signedIn && account.id == expectedUser && activeEntry != null
    }

    /**
     * The reply must be a submitted result or must describe the requested draft; otherwise require
     * throws.
     */
    suspend fun discussion(id: Long, owner: Int): DiscussionResult = authLock.withLock {
        check(account.signedIn && account.id == owner)
        require(id > 0)
        val reply = request("/native/discussion/?draft=$id")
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
        // The csrf comes from the member summary envelope, not from the discussion endpoint
        // itself.
        val csrf = memberEnvelope(MemberQuery(op = "summary")).csrf
        // Finishing a discussion gets 120 seconds, every other action 25.
        val timeout = if (action == "finish") 120L else 25L
        val reply = request(
            path = "/native/discussion/",
            fields = fields + mapOf("csrf" to csrf, "action" to action),
            timeout = timeout
        )
        DiscussionContracts.parse(reply.body, reply.status).also { result ->
            val expectedDraft = fields.getValue("draft").toLong()
            // A draft id of 0 or below means no particular draft is expected; otherwise a returned
            // draft must carry that id.
            require(expectedDraft <= 0L || result.draft == null || result.draft.id == expectedDraft)
        }
    }

    suspend fun verifyMember(
        edited: MemberVerification,
        language: String,
        owner: Int = account.id
    ): MemberPage = authLock.withLock {
        check(account.signedIn && account.id == owner)
        // A verify tab with no verification falls back to an empty MemberVerification, which the
        // field builder compares against.
        val current = memberEnvelope(
            MemberQuery(op = "verify", language = language)
        ).page.verification ?: MemberVerification()
        // The submitted fields are built from both the edited and the current server values.
        val submitted = MemberContracts.verificationFields(edited, current)
        val csrf = memberEnvelope(MemberQuery(op = "summary", language = language)).csrf
        val reply = request(
            path = "/native/member/",
            fields = submitted + mapOf("csrf" to csrf, "action" to "verify")
        )
        if (reply.status != 200) throw HubHttpException(reply.status)
        val result = MemberContracts.parse(reply.body)
        // A reply without a message counts as unconfirmed and throws.
        check(result.message.isNotBlank())
        // Reload the verify tab and carry over the server's confirmation message.
        memberEnvelope(MemberQuery(op = "verify", language = language)).page.copy(
            message = result.message
        )
    }

    private data class RawReply(val status: Int, val body: String)

    private data class DownloadedMedia(
        val bytes: ByteArray,
        val contentType: String,
        val finalUrl: String
    )

    /** 保存访问记录设置或清空访问记录，随后返回重新读取的访客页。 */
    suspend fun visitPrivacy(enabled: Boolean, clear: Boolean, language: String, owner: Int): MemberPage = authLock.withLock {
        check(account.signedIn && account.id == owner)
        /**
         * Reads the visitor tab first, so a lost session or a non-200 reply stops the call before
         * any write.
         */
        memberEnvelope(MemberQuery("visitor", language))
        val current = memberEnvelope(MemberQuery("summary", language))
        /**
         * Clearing takes priority: with clear true the enabled flag is still sent, but the action
         * is visits_clear.
         */
        val action = if (clear) "visits_clear" else "visit_settings"
        val reply = request("/native/member/", mapOf("csrf" to current.csrf, "action" to action,
            "enabled" to if (enabled) "1" else "0"))
        if (reply.status != 200) throw HubHttpException(reply.status)
        val result = MemberContracts.parse(reply.body)
        check(result.message.isNotBlank())
        memberEnvelope(MemberQuery("visitor", language)).page.copy(message = result.message)
    }

    /** 只以显式服务端 peer 保存新闻草稿；ID 0 仅代表“创建”，绝不当作自己的用户 ID。 */
    suspend fun saveNewsDraft(draft: MemberDraft, language: String, owner: Int = account.id): MemberDraft = authLock.withLock {
        check(account.signedIn && account.id == owner)
        // For example, a draft with id 0, a blank title and a blank body fails, as does the
        // category "News", because of its capital letter.
        require(draft.kind == "news" && draft.id >= 0 && draft.version >= 0 && draft.title.length <= 300 &&
            draft.body.length <= 30_000 && (draft.title.isNotBlank() || draft.body.isNotBlank()) &&
            draft.category.matches(Regex("[a-z0-9_-]{1,80}")))
        // An existing draft must still be at the same version on the server before saving, which
        // rejects edits made from another device.
        if (draft.id > 0) {
            val remote = memberEnvelope(MemberQuery("draft", language, peer = draft.id)).page.draft
            require(remote != null && remote.kind == draft.kind && remote.version == draft.version) { "草稿已在其他设备修改，请重新读取" }
        }
        val current = memberEnvelope(MemberQuery("summary", language))
        val reply = request("/native/member/", mapOf("csrf" to current.csrf, "action" to "draft_save",
            "peer" to draft.id.toString(), "version" to draft.version.toString(), "kind" to "news",
            "title" to draft.title, "body" to draft.body, "category" to draft.category))
        if (reply.status != 200) throw HubHttpException(reply.status)
        val result = MemberContracts.parse(reply.body).draft
            ?: error("草稿保存结果未确认，请刷新")
        // The save must move the version up by exactly one; a new draft (id 0) may come back with
        // any id.
        require(result.kind == "news" && (draft.id == 0L || result.id == draft.id) &&
            result.version == draft.version + 1)
        result
    }

    /** 以 Web 表单保存资料；服务端重定向确认成功后重新读取资料。 */
    suspend fun saveProfile(edited: MemberProfile, owner: Int = account.id): MemberProfile = authLock.withLock {
        // The profile path is built from account.id, which the check has just tied to owner.
        check(account.signedIn && account.id > 0 && account.id == owner) { "请先登录" }
        val path = MemberProfiles.path(account.id)
        val page = request(path).also { if (it.status != 200) throw HubHttpException(it.status) }
        val current = MemberProfiles.parse(page.body)
        val reply = request(path, MemberProfiles.fields(edited, current) + ("csrf" to Contracts.csrf(page.body)))
        // The server may answer with a relative or an absolute location; both forms of "?saved=1"
        // are accepted.
        val ok = setOf("$path?saved=1", "$ORIGIN$path?saved=1")
        require(reply.status == 303 && reply.location in ok) { "保存结果未确认，请保留修改并刷新资料" }
        // The saved profile is read again rather than trusting the submitted values.
        val reloaded = request(path).also { if (it.status != 200) throw HubHttpException(it.status) }
        MemberProfiles.parse(reloaded.body)
    }


    suspend fun memberAction(
        action: String,
        fields: Map<String, String>,
        language: String,
        owner: Int,
    ): MemberPage = authLock.withLock {
        // The checks below reject a malformed request before any network call is made.
        check(account.signedIn && account.id == owner)
        require(
            action in setOf(
                "follow", "unfollow", "request", "accept", "decline", "remove", "block", "unblock",
                "draft_delete", "feedback", "send", "read", "visit_settings", "visits_clear", "notification_read",
            )
        )
        // Only these five field names may be sent, and callers can never supply csrf or action
        // themselves.
        require(fields.keys.all { it in setOf("peer", "body", "version", "enabled", "last") })
        require(fields.keys.none { it in setOf("csrf", "action") })
        if (action in setOf("feedback", "send")) {
            val length = fields["body"]?.trim()?.length
            // Lengths are counted after trimming: a feedback body of "  hi  " has length 2 and
            // fails the 5..2000 range.
            val range = if (action == "feedback") 5..2000 else 1..4000
            require(length != null && length in range)
        }
        // Every action except feedback and the two visit actions must name a positive peer.
        if (action !in setOf("feedback", "visit_settings", "visits_clear")) {
            require(fields["peer"]?.toLongOrNull()?.let { it > 0L } == true)
        }
        if (action == "draft_delete") {
            require(fields["version"]?.toLongOrNull()?.let { it > 0L } == true)
        }
        if (action == "read") {
            // A read must send exactly peer and last, with last a positive number.
            require(fields.keys == setOf("peer", "last") && fields["last"]?.toLongOrNull()?.let { it > 0L } == true)
        }
        val csrf = memberEnvelope(MemberQuery("summary", language)).csrf
        val reply = request("/native/member/", fields + mapOf("csrf" to csrf, "action" to action))
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberContracts.parse(reply.body).also {
            if (it.message.isBlank()) error("操作结果未确认，请刷新")
        }
    }

    suspend fun uploadMember(
        kind: String,
        peer: Long,
        version: Long,
        role: String,
        spec: Long,
        upload: MemberUpload,
        language: String,
        progress: (Int) -> Unit,
        owner: Int = account.id,
    ): MemberPage = authLock.withLock {
        // Any mismatch between the owner and a signed-in, positive account fails with "请先登录".
        if (!account.signedIn || account.id <= 0 || account.id != owner) error("请先登录")
        // The files tab for this kind and peer supplies the context from which the upload fields
        // are built.
        val context = memberEnvelope(MemberQuery("files", language, kind, peer)).page
        val fields = MemberContracts.uploadFields(kind, peer, version, role, spec, context)
        // Profile uploads and the four image roles are validated as images; everything else goes
        // through the non-image path.
        val image = kind == "profile" || role in setOf("logo", "cover", "product_image", "spec_image")
        val material = MemberUpload.validate(upload.data, image)
        // The declared mime and name must equal what validation derived from the bytes.
        require(upload.mime == material.mime && upload.name == material.name)
        val csrf = memberEnvelope(MemberQuery("summary", language)).csrf
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("csrf", csrf)
            .addFormDataPart("action", "file_upload")
        fields.forEach { (name, value) -> body.addFormDataPart(name, value) }
        // The file part writes the raw bytes and reports their exact size as its length.
        body.addFormDataPart("material", upload.name, object : RequestBody() {
            override fun contentType() = upload.mime.toMediaTypeOrNull()
            override fun contentLength() = upload.data.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                sink.write(upload.data)
            }
        })
        val multipart = body.build()
        // Wraps the multipart body so that written bytes are reported as a percentage.
        val progressBody = object : RequestBody() {
            override fun contentType() = multipart.contentType()
            override fun contentLength() = multipart.contentLength()
            override fun writeTo(sink: BufferedSink) {
                // total is the full multipart length. With total 2000, writes of 500 and 1500
                // bytes report 25 and then 100.
                val total = contentLength()
                var sent = 0L
                val counting = object : ForwardingSink(sink) {
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        sent += byteCount
                        // An unknown length (−1) or an empty body reports no progress.
                        if (total > 0L) progress((sent * 100L / total).toInt())
                    }
                }.buffer()
                multipart.writeTo(counting)
                // The buffered sink holds bytes until flushed, so without this the last part could
                // stay in the buffer.
                counting.flush()
            }
        }
        // The multipart content type raises the timeout to 120 seconds inside request().
        val reply = request("/native/member/", body = progressBody)
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberContracts.parse(reply.body).also {
            if (it.message.isBlank()) error("上传结果未确认，请刷新后再选择文件")
        }
    }

    suspend fun removeMemberFile(
        peer: Long,
        version: Long,
        binding: Long,
        language: String,
        owner: Int,
        kind: String,
    ): MemberPage = authLock.withLock {
        check(account.signedIn && account.id == owner)
        // All three ids must be positive, and only the two listed kinds are accepted.
        require(peer > 0L && version > 0L && binding > 0L)
        require(kind in setOf("catalogProduct", "company"))

        // The file binding must still belong to an uploadable draft at the expected version.
        val file = memberEnvelope(MemberQuery("files", language, kind, peer))
        require(
            file.page.canUpload &&
                file.page.fileDraft == peer &&
                file.page.fileVersion == version &&
                file.page.items.any { item -> item.id == binding },
        ) {
            "文件绑定或草稿权限已变化，请刷新"
        }
        val summary = memberEnvelope(MemberQuery("summary", language))
        val reply = request("/native/member/", mapOf(
            "csrf" to summary.csrf,
            "action" to "file_remove",
            "kind" to kind,
            "peer" to "$peer",
            "version" to "$version",
            "binding" to "$binding",
        ))
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberContracts.parse(reply.body).also {
            check(it.message.isNotBlank()) { "移除结果未确认，请刷新" }
        }
    }

    /**
     * Checks the owner and reads the product editor page; a non-zero id must match the parsed
     * product.
     */
    suspend fun productDraft(language: String, id: Long = 0L, page: Int = 1, owner: Int = account.id): ProductDraft = authLock.withLock {
        check(account.signedIn && account.id > 0 && account.id == owner) { "请先登录" }
        val path = MemberEditors.productPath(language, id, page)
        val reply = request(path)
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberEditors.product(reply.body).also {
            require(id == 0L || it.id == id)
        }
    }

    suspend fun saveProduct(
        draft: ProductDraft,
        action: String,
        language: String,
        owner: Int = account.id,
    ): ProductDraft =
        authLock.withLock {
            check(account.signedIn && account.id > 0 && account.id == owner) { "请先登录" }
            // The editor page is read first for both the current field values and the csrf token.
            val path = MemberEditors.productPath(language, draft.id, draft.page)
            val current = request(path)
            if (current.status != 200) throw HubHttpException(current.status)
            val body = MemberEditors.productFields(draft, MemberEditors.product(current.body), action) +
                ("csrf" to Contracts.csrf(current.body))
            val reply = request(path, body)
            // Only a 303 redirect confirms the save.
            require(reply.status == 303) { "保存结果未确认，请刷新产品状态" }
            // The redirect location carries the id of the saved product; re-read it to confirm.
            val id = MemberEditors.productReceipt(reply.location, language, if (action == "create") 0L else draft.id)
            // Re-reads the product at the id taken from the redirect; a parsed id that differs
            // fails the call.
            val read = request(MemberEditors.productPath(language, id))
            if (read.status != 200) throw HubHttpException(read.status)
            MemberEditors.product(read.body).also { require(it.id == id) }
        }

    /**
     * Reads the submission editor for kind; the page must answer 200.
     */
    suspend fun submission(kind: String, owner: Int = account.id): SubmissionDraft = authLock.withLock {
        check(account.signedIn && account.id == owner)
        val path = MemberEditors.submissionPath(kind)
        val reply = request(path)
        if (reply.status != 200) throw HubHttpException(reply.status)
        MemberEditors.submission(reply.body, kind)
    }


    /**
     * Publishes only if the server copy still has the same expected_updated value the draft was
     * read with, and returns the receipt id the server gives back.
     */
    suspend fun publishSubmission(
        draft: SubmissionDraft,
        language: String,
        owner: Int
    ): String {
        return authLock.withLock {
            check(account.signedIn && account.id == owner)
            val path = MemberEditors.submissionPath(draft.kind)
            val page = request(path)
            if (page.status != 200) throw HubHttpException(page.status)
            val latest = MemberEditors.submission(page.body, draft.kind)
            require(latest.expectedUpdated == draft.expectedUpdated) { "内容已更新，请重新读取" }
            val envelope = memberEnvelope(MemberQuery("summary", language))
            // The latest expected_updated value is sent back with the csrf so the server can
            // reject an edit that was overtaken.
            val body = MemberEditors.values(draft.fields, latest.fields) + mapOf(
                "csrf" to envelope.csrf,
                "expected_updated" to latest.expectedUpdated
            )
            val publish = request(path, body)
            val uuid = MemberEditors.submissionReceipt(publish)
            // An empty receipt means publication is unconfirmed, and the message tells the user
            // not to submit again.
            check(uuid.isNotEmpty()) { "提交结果未确认，请刷新检查发布状态，勿重复提交" }
            uuid
        }
    }

    suspend fun ownProfile(owner: Int = account.id): MemberProfile {
        return authLock.withLock {
            check(
                account.signedIn && account.id > 0 && account.id == owner
            ) { "请先登录" }
            val path = MemberProfiles.path(owner)
            val response = request(path)
            // A redirect drops the local session and is reported as unauthorized.
            if (response.status in setOf(302, 303)) {
                clearActive()
                throw HubHttpException(401)
            }
            if (response.status != 200) throw HubHttpException(response.status)
            // request() may have signed out on a 401 during the read, so ownership is checked
            // again before parsing.
            check(account.signedIn && account.id == owner)
            MemberProfiles.parse(response.body)
        }
    }

    /**
     * Takes no owner and makes no account check, so it serves guests too; the status is handed to
     * the parser instead of being checked here.
     */
    suspend fun community(query: CommunityQuery): CommunityPage = authLock.withLock {
        val url = query.url()
        val path = "${url.encodedPath}?${url.encodedQuery}"
        val response = request(path)
        CommunityContracts.parse(response.body, response.status, query)
    }

    /**
     * Requires a positive, signed-in expected account. CommunityActions gets a live ownership
     * check and a request lambda to use while sending.
     */
    suspend fun communityAction(
        query: CommunityQuery,
        action: String,
        fields: Map<String, String>,
        expectedAccountId: Int
    ): CommunityReceipt {
        return authLock.withLock {
            check(
                account.signedIn && account.id == expectedAccountId && expectedAccountId > 0
            )
            CommunityActions.send(
                query,
                action,
                fields,
                { account.signedIn && account.id == expectedAccountId },
                { path, body -> request(path, body) }
            )
        }
    }


    /**
     * The url is canonicalized first, and HttpUrl's builder encodes it as a query parameter. The
     * reply must be a valid member envelope whose "saved" field is a real boolean.
     */
    private suspend fun communitySavedEnvelope(url: String, language: String): Boolean {
        val canonical = ContentActions.canonical(url)
        val target = "$ORIGIN/native/member/".toHttpUrl().newBuilder()
            .addQueryParameter("op", "saved")
            .addQueryParameter("url", canonical)
            .addQueryParameter("lang", language)
            .build()
        val reply = request(target.encodedPath + "?" + target.encodedQuery)
        if (reply.status != 200) {
            throw HubHttpException(reply.status)
        }
        MemberContracts.envelope(reply.body)
        val data = JSONObject(reply.body)
        require(data.get("saved") is Boolean)
        return data.getBoolean("saved")
    }

    /**
     * A thin locked wrapper; the return from inside withLock also releases the lock.
     */
    suspend fun communitySaved(url: String, language: String, owner: Int): Boolean {
        authLock.withLock {
            check(account.signedIn && account.id == owner && owner > 0)
            return communitySavedEnvelope(url, language)
        }
    }

    /**
     * Reads the saved state first and returns at once when it already matches desired, so repeated
     * calls post nothing.
     */
    suspend fun communityFavorite(url: String, desired: Boolean, language: String, owner: Int): Boolean {
        return authLock.withLock {
            check(account.signedIn && account.id == owner && owner > 0)
            val canonical = ContentActions.canonical(url)
            val current = communitySavedEnvelope(canonical, language)
            if (current == desired) {
                return@withLock desired
            }
            val envelope = memberEnvelope(MemberQuery("summary", language))
            val reply = request(
                "/native/member/",
                mapOf(
                    "csrf" to envelope.csrf,
                    "action" to if (desired) "favorite" else "unfavorite",
                    "url" to canonical
                )
            )
            if (reply.status != 200) {
                throw HubHttpException(reply.status)
            }
            MemberContracts.envelope(reply.body)
            val data = JSONObject(reply.body)
            // The write reply must already report the desired state, and a fresh read must then
            // agree.
            require(data.get("saved") == desired)
            val confirmed = communitySavedEnvelope(canonical, language)
            if (confirmed != desired) {
                error("Favorite state is unconfirmed")
            }
            return@withLock desired
        }
    }

    /**
     * Runs articleLoad on the IO dispatcher without taking authLock.
     */
    suspend fun article(url: String, force: Boolean = false): Article = withContext(Dispatchers.IO) {
        articleLoad(url, force)
    }

    /**
     * Only articleFlights is closed here.
     */
    fun close() {
        articleFlights.close()
    }

    /**
     * time is the System.currentTimeMillis() value stamped when the page was stored; feed()
     * compares it with the current time.
     */
    internal data class CachedFeed(
        val time: Long,
        val page: FeedPage
    )
}

private val EmailRegex = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")

data class NativeEntry(val sessionId: Int, val selector: String)
