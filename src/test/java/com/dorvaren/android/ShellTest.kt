/*
 * Launches MainActivity with member 1001's device already signed in, then checks the shell that
 * AppModel drives: five labelled tabs, the restored account and the member tab. The second test
 * clears the portal's sessions after startup, so the next request gets a 401. It then checks that
 * the app drops both the account and the stored session.
 */
package com.dorvaren.android

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.dorvaren.android.data.Account
import com.dorvaren.android.home.shows
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A device that signed in before launches into the tabbed shell with its session restored and the home feed loaded; a 401 ends that session. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTheTabbedShellWithTheRestoredSession() {
        val app = ViewModelProvider(compose.activity)[AppModel::class.java]
        // Waits for both the restored session and a home feed headline, so the shell has finished
        // its first load.
        waitFor { app.sessionReady && compose.onAllNodesWithText("生猪出栏价格连续三周回升").fetchSemanticsNodes().isNotEmpty() }
        // Tabs are tagged nav_tab_0 to nav_tab_4, in this label order.
        listOf("首页", "行情", "产品", "社区", "我的").forEachIndexed { tab, label -> compose.onNodeWithTag("nav_tab_$tab").assertTextContains(label) }
        assertEquals(Account(true, 1001), app.account)
        compose.onNodeWithTag("nav_tab_4").performClick()
        compose.shows("李伟")
    }

    @Test
    fun aSessionThePortalNoLongerKnowsIsDroppedOnItsFirst401() {
        val app = ViewModelProvider(compose.activity)[AppModel::class.java]
        waitFor { app.sessionReady }
        // The app still holds its session here; only the portal forgets it.
        portal.portal.sessions.clear()
        compose.onNodeWithTag("nav_tab_4").performClick()
        compose.shows("登录 / 注册")
        assertEquals(Account(), app.account)
        // The session is also removed from the session-vault preferences, so the next launch
        // starts signed out.
        assertNull(compose.activity.getSharedPreferences("session-vault", 0).getString("session", null))
    }
}
