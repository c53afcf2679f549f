package com.dorvaren.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Cookie

class HubClient(private val vault: SecretStore) {
    private val authLock = Mutex()

    private var cookies: List<Cookie> = emptyList()
    @Volatile private var account: Account? = null

    suspend fun signIn(login: String, password: String, quick: Boolean): Account {
        // Serializes sign-ins so cookies and account are never rebuilt concurrently.
        authLock.withLock {
            require(quick || (login.trim().isNotEmpty() && password.isNotEmpty())) { "请输入账号和密码" }
            // Dropping the previous session first means a failed attempt never leaves the old
            // account active.
            clearActive()
            if (quick) {
                val quickCookie = withContext(Dispatchers.IO) { vault.read("quick") }
                check(quickCookie.isNotEmpty()) { "快捷登录已失效，请输入账号和密码" }
                // Loaded before the first request so the page fetch carries it.
                load(quickCookie)
            }
            try {
                val page = request("/account/?lang=zh")
                // A non-200 page raises HubHttpException with its status from inside the message
                // lambda.
                check(page.status == 200) { throw HubHttpException(page.status) }
                val fields = mutableMapOf(
                    "csrf" to Contracts.csrf(page.body),
                    "action" to if (quick) "quick_login" else "login"
                )
                if (!quick) {
                    fields += mapOf("login" to login.trim(), "password" to password, "remember" to "1")
                }
                val response = request("/account/?lang=zh", fields)
                // Only a redirect counts as accepted; any other status is turned into a failure
                // from the body.
                if (response.status !in setOf(302, 303)) throw SessionRules.failure(response.body)
                Contracts.accountRedirect(response.location)
                account = status()
                check(account?.signedIn == true) { "登录状态尚未确认，请重试" }
                persist()
                // Only a well-formed quick-login cookie is kept for later quick sign-in.
                val newQuick = cookies.firstOrNull { it.name == "SWYHUBQUICK" && Regex("""v2\.[a-f0-9]{24}\.[a-f0-9]{64}""").matches(it.value) }
                withContext(Dispatchers.IO) {
                    vault.clear("account")
                    if (newQuick != null) vault.save("quick", newQuick.toString()) else vault.clear("quick")
                }
                changed()
                return account!!
            } catch (exception: Exception) {
                // An expired quick login also drops the stored credentials.
                if (exception is AuthException && exception.problem == AuthProblem.EXPIRED_QUICK_LOGIN) {
                    withContext(NonCancellable + Dispatchers.IO) { vault.clear("quick"); vault.clear("account") }
                }
                // NonCancellable lets the reset finish even when the caller was cancelled, so no
                // half-signed-in cookies or account survive.
                withContext(NonCancellable) { clearActive() }
                throw exception
            }
        }
    }
}
