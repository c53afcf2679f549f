package com.dorvaren.android.support

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dorvaren.stub.Portal
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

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
        // The lifecycle library keeps the first test's Application in a static factory, and the app's
        // AndroidViewModels would be built on it (and its stored data) in every later test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // A new portal per test, so stored records, sessions and writes never carry over.
        portal = Portal()
        // Set before prepare and before the order-1 activity rule starts the app.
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
    // first throws NoSuchElementException if no member has that id.
    val session = newSession().apply { this.member = members.first { it.id == member } }
    // commit() writes synchronously, so the cookie is stored before the activity rule starts the
    // app.
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session-vault", Context.MODE_PRIVATE)
        .edit().putString("session", "PHPSESSID=${session.id}; path=/").commit()
}

/**
 * Waits up to [seconds] for [condition], running the main looper with its clock moving as a device's
 * would: Robolectric's stands still, and a frame barrier left in the queue then holds back the replies
 * the app waits for (the compose rule's own waitUntil does not move it).
 */
fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
    // Wall-clock deadline; the condition is checked first, so one already true returns at once.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // check throws IllegalStateException, which fails the test with this message.
        check(System.currentTimeMillis() < end) { "not done within $seconds s" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}
