package com.dorvaren.android.data

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody

class HubClient(
    private val vault: SecretStore,
    internal val engine: HttpEngine = OkHttpEngine()
) {
    private var cookies = listOf<Cookie>()
    @Volatile var account = Account()
        private set
    private val authLock = Mutex()

    suspend fun learningAction(url: String, action: String, body: String, requestId: String, owner: Int): LearningSocial = learningScope(owner) { active ->
        if (!account.signedIn || owner <= 0) throw IllegalStateException("Check failed.")
        try {
            active.action(url, action, body, requestId)
        } catch (error: HubHttpException) {
            // Checks signedIn again because request may already have cleared the session on this
            // 401.
            if (error.status == 401 && account.signedIn) clearActive()
            throw error
        }
    }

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
        val url = ("https://service.example" + path).toHttpUrl()
        val requestBuilder = Request.Builder()
            .url(url)
            .header("User-Agent", "DorvarenAndroid/0.4.3")
            .header("Accept", accept)
            .header("Cache-Control", "no-cache, no-store")
        // Multipart uploads always get 120 seconds, whatever timeout the caller passed.
        val requestTimeout = if (body?.contentType()?.type == "multipart") 120L else timeout
        requestBuilder.tag(HubTimeout::class.java, HubTimeout(requestTimeout))
        val cookie = cookies
            .filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
            .joinToString("; ") { "${it.name}=${it.value}" }
        if (cookie.isNotEmpty()) requestBuilder.header("Cookie", cookie)
        if (fields != null) {
            val form = FormBody.Builder()
            fields.forEach { (name, value) -> form.add(name, value) }
            requestBuilder.post(form.build())
        }
        if (body != null) {
            // A form and a raw body cannot be sent together.
            require(fields == null)
            requestBuilder.post(body)
        }
        val result = engine.exchange(requestBuilder.build())
        // A request cancelled during the exchange stops here, so its cookies are not stored and
        // nothing is persisted.
        coroutineContext.ensureActive()
        // A new cookie replaces any with the same name and path; one that has already expired is
        // dropped, so an expired Set-Cookie deletes the stored cookie.
        Cookie.parseAll(url, result.headers).filter(::allowed).forEach { value ->
            cookies = cookies.filterNot { it.name == value.name && it.path == value.path } +
                listOf(value).filter { it.expiresAt > System.currentTimeMillis() }
        }
        // A 401 while signed in wipes the session before the error reaches the caller.
        if (result.status == 401 && account.signedIn) {
            clearActive()
            throw HubHttpException(result.status)
        }
        if (result.status in 200..399) persist()
        return result
    }

    internal suspend fun status(): Account {
        val response = request("/native/session/")
        if (response.status != 200) throw HubHttpException(response.status)
        return Contracts.account(response.body)
    }

    suspend fun restore(): Account = authLock.withLock {
        val text = withContext(Dispatchers.IO) {
            vault.clear("account")
            vault.read("session")
        }
        // With no stored session, returns the current account without contacting the hub.
        if (text.isEmpty()) return@withLock account
        load(text)
        changed()
        try {
            account = status()
            if (account.signedIn) persist() else clearActive()
        } catch (error: Exception) {
            // Only the in-memory state is reset; the stored session stays in the vault.
            cookies = emptyList()
            account = Account()
            throw error
        }
        account
    }
}
