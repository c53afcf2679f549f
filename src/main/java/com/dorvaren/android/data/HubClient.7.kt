package com.dorvaren.android.data

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Cookie

class HubClient(
    context: Context,
    private val apiKey: String,
    private val tunnel: Boolean,
    private val tunnelScheme: String,
    private val tunnelHost: String,
    private val tunnelToken: String,
) {
    private val vault = SecretStore(context)

    @Volatile
    private lateinit var account: Account
    private val authLock = Mutex()
    private lateinit var cookies: List<Cookie>

    suspend fun forget(): Boolean {
        authLock.withLock {
            if (account.signedIn) throw IllegalStateException("请先退出当前账号")
            var forgotten = false
            try {
                val quick = withContext(Dispatchers.IO) { vault.read("quick") }
                // Nothing stored means nothing to revoke on the hub, so this counts as forgotten.
                if (quick.isEmpty()) {
                    forgotten = true
                } else {
                    load(quick)
                    val page = request("/account/?lang=zh")
                    // The CSRF token must come from a fresh GET of the same page.
                    val reply = request("/account/?lang=zh", mapOf("csrf" to Contracts.csrf(page.body), "action" to "forget_login"))
                    // Only a redirect confirms; any other status returns false, though the local
                    // wipe still happens.
                    if (reply.status == 302 || reply.status == 303) {
                        Contracts.accountRedirect(reply.location)
                        forgotten = true
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not swallowed as a failed request below; the
                // finally block still wipes local state.
                throw e
            } catch (e: Exception) {
                // The hub did not confirm; the local session is still wiped below.
            } finally {
                // NonCancellable lets the wipe finish even when the caller was cancelled; without
                // it withContext would throw at once and the stored entries would survive.
                withContext(NonCancellable + Dispatchers.IO) {
                    listOf("session", "quick", "account").forEach { vault.clear(it) }
                }
                cookies = emptyList()
                changed()
            }
            return forgotten
        }
    }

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
            // Success is a redirect; otherwise the page's notice text becomes the error.
            if (reply.status !in setOf(302, 303)) {
                val notice = Contracts.notice(reply.body).ifEmpty { "注册未完成，请稍后重试" }
                throw IllegalStateException(notice)
            }
            Contracts.accountRedirect(reply.location)
            return "注册已提交，请在邮箱中完成验证后登录"
        }
    }
}
