package com.dorvaren.android.support

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dorvaren.stub.Portal
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in portal on a free port and points the app at it through the local-server setting
 * (`dorvaren.server`) for one test; the setting is cleared and the stand-in stopped afterwards. Declare
 * it before the activity: `@get:Rule(order = 0) val portal = PortalRule()`, then
 * `@get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()`. [prepare] runs before
 * the activity starts; [portal] holds the stand-in's stored state for assertions
 * (`portal.portal.area<SessionArea>().outbox`, `members`, `sessions`, ...).
 */
class PortalRule(private val prepare: Portal.() -> Unit = {}) : ExternalResource() {
    lateinit var portal: Portal
        private set

    override fun before() {
        // The factory of AndroidViewModels keeps the first test's Application in a static; each test starts its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        portal = Portal()
        System.setProperty("dorvaren.server", portal.baseUrl)
        portal.prepare()
    }

    override fun after() {
        System.clearProperty("dorvaren.server")
        portal.close()
    }
}

/** A device that signed in before: a session for [member] at the stand-in, its cookie in the app's vault. */
fun Portal.signedInDevice(member: Int) {
    val session = newSession().apply { this.member = members.first { it.id == member } }
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session-vault", Context.MODE_PRIVATE)
        .edit().putString("session", "PHPSESSID=${session.id}; path=/").commit()
}
