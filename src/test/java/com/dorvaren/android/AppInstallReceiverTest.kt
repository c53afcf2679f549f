/*
 * Checks that AppInstallReceiver writes an install state into the app-operations preferences only
 * for the session id already stored there. A later result for that session overwrites the earlier
 * one.
 */
package com.dorvaren.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The system reports an install session's result; only the app's own session is recorded. */
@RunWith(RobolectricTestRunner::class)
class AppInstallReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same preference file and keys the receiver uses; the assertions read its writes from
     * here.
     */
    private val preferences = context.getSharedPreferences("app-operations", Context.MODE_PRIVATE)

    private fun deliver(session: Int, status: Int) =
        AppInstallReceiver().onReceive(
            context,
            Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status),
        )

    @Test
    fun recordsTheResultOfTheStoredSessionOnly() {
        preferences.edit().putInt("install-session", 7).commit()
        deliver(8, PackageInstaller.STATUS_SUCCESS)
        // A result for another session id must leave the state unset.
        assertNull(preferences.getString("install-state", null))
        deliver(7, PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", preferences.getString("install-state", null))
        deliver(7, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("install_cancelled", preferences.getString("install-state", null))
    }

    @Test
    fun ignoresBroadcastsWhenNoSessionIsStored() {
        // An intent with no extras and one with session id -1 must both be ignored while no
        // session is stored.
        Intent().also { AppInstallReceiver().onReceive(context, it) }
        deliver(-1, PackageInstaller.STATUS_SUCCESS)
        assertNull(preferences.getString("install-state", null))
    }
}
