/*
 * Runs one authentication action through the hub and copies the outcome into AppModel state.
 * Whatever happens, the finally block refreshes saved-login availability and clears the busy flag.
 * Login, quick sign-in, logout and forget also clear the feeds, and a failed login or quick
 * sign-in clears them too.
 */
package com.dorvaren.android

import com.dorvaren.android.data.AuthException
import com.dorvaren.android.data.AuthProblem
import java.util.concurrent.CancellationException

suspend fun AppModel.runAuthentication(
    action: String,
    login: String,
    password: String,
    name: String,
) {
    try {
        // Any action string not matched here does nothing, but the finally block still runs.
        when (action) {
            "login" -> {
                account = hub.signIn(login, password)
                restoreFailed = false
                clearFeeds()
            }

            "quick" -> {
                account = hub.signIn("", "", true)
                restoreFailed = false
                clearFeeds()
            }

            "register" -> {
                authMessage = hub.register(login, password, name)
                verificationRequired = true
            }

            "resend" -> {
                authMessage = hub.resend(login)
                verificationRequired = true
            }

            "logout" -> {
                hub.signOut()
                account = hub.account
                clearFeeds()
            }

            "forget" -> {
                val forgotten = hub.forget()
                // The message depends on whether hub.forget reported success, and the feeds are
                // cleared in both cases.
                authMessage = if (forgotten) {
                    "已忘记此设备保存的登录"
                } else {
                    "此设备保存的登录已清除，服务器撤销尚未确认"
                }
                clearFeeds()
            }
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so that it is not reported as an authentication failure.
        throw exception
    } catch (exception: Exception) {
        authFailed = true
        authMessage = failure(exception)
        account = hub.account
        // Only a verify-email problem keeps the verification prompt, and any other failure clears
        // it.
        verificationRequired =
            (exception as? AuthException)?.problem == AuthProblem.VERIFY_EMAIL
        if (action in setOf("login", "quick")) clearFeeds()
    } finally {
        savedLoginAvailable = hub.hasSavedLogin()
        authBusy = false
    }
}
