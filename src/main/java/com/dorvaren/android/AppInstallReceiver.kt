package com.dorvaren.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.dorvaren.android.data.AnalyticsEvents

class AppInstallReceiver : BroadcastReceiver() {
    /**
     * Covers the deprecated one-argument getParcelableExtra below.
     */
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val preferences = context.getSharedPreferences("app-operations", Context.MODE_PRIVATE)
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Defaults differ (-1 vs -2), so a missing extra never matches a missing preference; only
        // the session stored under "install-session" is handled.
        if (sessionId < 0 || sessionId != preferences.getInt("install-session", -2)) return
        // A broadcast with no status falls through to the else branch, giving "install_failed".
        val state = when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Keeps the system confirmation intent in the shared companion field for other
                // code to launch.
                pending = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                "confirmation"
            }
            PackageInstaller.STATUS_SUCCESS -> "installed"
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                AnalyticsEvents.record("install_cancelled")
                "install_cancelled"
            }
            else -> "install_failed"
        }
        // apply() commits in memory at once and writes to disk asynchronously.
        preferences.edit().putString("install-state", state).apply()
    }

    companion object {
        var pending: Intent? = null
    }
}
