package com.dorvaren.android.data

import android.content.Context
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HubClient(context: Context) {
    private val vault = SecretStore(context, "hub-vault")
    private val authLock = Mutex()

    @Volatile
    private var account: Account = vault.lastAccount()

    suspend fun hasSavedLogin(): Boolean = withContext(Dispatchers.IO) { vault.read("quick").isNotEmpty() }

    // Logs out on the server when signed in, confirms the signed-out state, then clears local state.
    suspend fun signOut() = authLock.withLock {
        if (account.signedIn) {
            // 先取 /account/ 页面，从中拿到提交 logout 所需的 csrf。
            val page = request("/account/?lang=zh")
            if (page.status != 200) throw HubHttpException(page.status)
            val reply = request("/account/?lang=zh", mapOf("csrf" to Contracts.csrf(page.body), "action" to "logout"))
            // Only a 302 or 303 redirect counts as a completed logout.
            if (reply.status !in setOf(HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER)) {
                error("退出未完成，请重试")
            }
            Contracts.accountRedirect(reply.location)
            // Any failure before this point throws, so local state is cleared only after the
            // server reports signed out.
            if (status().signedIn) error("退出状态尚未确认，请重试")
        }
        // This also runs when already signed out locally.
        clearActive()
    }
}
