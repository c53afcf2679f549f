package com.dorvaren.android.support

import com.dorvaren.stub.Portal
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in portal on a free port and points the app at it through the local-server setting
 * (`dorvaren.server`) for one test; the setting is cleared and the stand-in stopped afterwards. Declare
 * it before the activity: `@get:Rule(order = 0) val portal = PortalRule()`, then
 * `@get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()`. [portal] holds the
 * stand-in's stored state for assertions (`portal.portal.area<SessionArea>().outbox`, `members`, ...).
 */
class PortalRule : ExternalResource() {
    lateinit var portal: Portal
        private set

    override fun before() {
        portal = Portal()
        System.setProperty("dorvaren.server", portal.baseUrl)
    }

    override fun after() {
        System.clearProperty("dorvaren.server")
        portal.close()
    }
}
