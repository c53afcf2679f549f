package com.dorvaren.android.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import okhttp3.Request

class HubClient(private val session: SessionStore) {
    private var revision = 0
    private val engine = HttpEngine(session)
    private val authLock = Mutex()
    @Volatile private var account = Account()
    private val feedCache = mutableMapOf<String, CachedFeed>()

    suspend fun resend(email: String): String = authLock.withLock {
        check(!account.signedIn) { "请先退出当前账号" }
        require(EmailRegex.matches(email.trim())) { "请输入有效邮箱" }
        // This GET supplies the csrf token the POST must echo.
        val page = request("/account/?lang=zh")
        if (page.status != 200) throw HubHttpException(page.status)
        val reply = request(
            "/account/?lang=zh",
            mapOf("csrf" to Contracts.csrf(page.body), "action" to "resend", "email" to email.trim()),
        )
        // Only a redirect confirms the request; the notice is read from the page it leads to.
        if (reply.status != 302 && reply.status != 303) throw IllegalStateException(Contracts.notice(reply.body).ifEmpty { "验证邮件请求未确认，请稍后重试" })
        Contracts.accountRedirect(reply.location)
        val followed = request("/account/?lang=zh")
        if (followed.status != 200) throw HubHttpException(followed.status)
        Contracts.notice(followed.body).ifEmpty { "已提交验证邮件请求，请检查邮箱" }
    }

    suspend fun homePins(language: String): List<FeedItem> {
        require(language in setOf("zh", "en"))
        val reply = withTimeout(8000L) {
            engine.exchange(
                Request.Builder()
                    .url("https://app.example/native/home-pins/?lang=$language")
                    .header("Cache-Control", "no-cache").get().build(),
            )
        }
        if (reply.status != 200) throw HubHttpException(reply.status)
        return HomePins.parse(reply.body, language)
    }

    suspend fun feed(key: String, language: String, cursor: String = "", force: Boolean = false): FeedPage = authLock.withLock {
        val url = FeedRequests.url(key, language, cursor)
        // The key includes revision, so pages cached under one revision are never served under
        // another.
        val identity = "${revision}:$url"
        val cached = feedCache[identity]
        // A negative age, as when the clock moves back, falls outside 0..120_000 and forces a
        // refetch.
        val now = System.currentTimeMillis()
        // Cached pages are reused for two minutes unless a refresh is forced.
        if (!force && cached != null && now - cached.time in 0..120_000) return cached.page
        val reply = request(url.encodedPath + "?" + url.encodedQuery)
        if (reply.status != 200) throw HubHttpException(reply.status)
        Contracts.feed(reply.body, language).also { feedCache[identity] = CachedFeed(System.currentTimeMillis(), it) }
    }

    private suspend fun memberEnvelope(query: MemberQuery): MemberEnvelope {
        if (!account.signedIn || account.id <= 0) throw IllegalStateException("请先登录")
        val reply = request(query.path())
        // A redirect here means the session is no longer valid, so the active account is cleared
        // and the call fails as 401.
        if (reply.status == 302 || reply.status == 303) { clearActive(); throw HubHttpException(401) }
        if (reply.status != 200) throw HubHttpException(reply.status)
        return MemberContracts.envelope(reply.body)
    }

    /**
     * The owner default is read when the call is made, so the check fails if another account
     * became active before the lock was taken.
     */
    suspend fun member(query: MemberQuery, owner: Int = account.id): MemberPage = authLock.withLock {
        check(account.signedIn && account.id == owner)
        memberEnvelope(query).page
    }
}

private val EmailRegex = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
