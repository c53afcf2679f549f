/*
 * Walks MainActivity through settings, app updates, first-run consent, install results, analytics
 * and the startup ad. Each test checks both the screen and the OperationsArea that the portal rule
 * serves. The TestName rule runs first, so the PortalRule setup can see which test is starting.
 * That setup resets Coil's image loader for every test and, for the about-page test alone, points
 * every ad at an external URL. The private helpers wait for a tag before tapping it, and
 * openSettings goes from tab 4 through the full services list into one settings route. Tests that
 * wait on timed work advance the composition's main clock inside waitFor, so polling code gets to
 * run.
 */
package com.dorvaren.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import com.dorvaren.android.home.shows
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.OperationsArea
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Settings, updates, first run, install results, analytics and the ad image as a user meets them, against the stand-in (AppInstallReceiverTest holds the receiver's session matching). */
@RunWith(RobolectricTestRunner::class)
class OperationsJobsTest {
    private val application = ApplicationProvider.getApplicationContext<DorvarenApplication>()
    /**
     * Order -1 puts this rule outside the portal rule, so methodName is already set when the
     * portal block below runs.
     */
    @get:Rule(order = -1) val test = TestName()
    @get:Rule(order = 0) val portal = PortalRule {
        // Resets Coil's singleton loader, so images loaded in an earlier test can't satisfy this
        // one.
        Coil.reset()
        // Only tests whose names end in AboutTool get ads that target the external about URL;
        // every other test keeps the ads as seeded.
        if (test.methodName.endsWith("AboutTool")) area<OperationsArea>().ads.replaceAll { it + ("target_kind" to "external") + ("target_url" to "https://portal.example/about/") }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val area get() = portal.portal.area<OperationsArea>()

    /**
     * Returns true when at least one node carries the tag, and never throws when nothing matches,
     * which is why it is used for polling.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits until the tag exists before tapping it, because screens load asynchronously.
     */
    private fun click(tag: String) { waitFor { shown(tag) }; compose.onNodeWithTag(tag).performClick() }
    /**
     * Opens the settings route [route] from the member tab by going through the full services
     * list, then the settings entry, then the route's tag.
     */
    private fun openSettings(route: String) {
        click("nav_tab_4")
        waitFor { shown("member_menu_all") }
        compose.onNodeWithTag("member_menu_all").performScrollTo().performClick()
        // Waits for the menu to leave the tree, so the settings entry is tapped on the services
        // page and not behind it.
        waitFor { compose.onAllNodesWithTag("member_menu_all").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("功能设置").performClick()
        click(route)
    }

    @Test
    fun privacyAndDataTurnsAnalyticsOnAndClearsThePublicCaches() {
        // Puts 300,000 bytes into the public image cache folder before launch, so the privacy page
        // has a size to report.
        File(application.cacheDir, "public-images-v1").apply { mkdirs() }.resolve("a.img").writeBytes(ByteArray(300_000))
        openSettings("account_login")
        // A refused sign-in shows its reason on the settings page.
        compose.onNodeWithTag("account_login").performTextReplacement("liwei")
        compose.onNodeWithTag("account_password").performTextReplacement("wrong-password-1")
        compose.onNodeWithTag("account_sign_in").performScrollTo().performClick()
        compose.shows("账号或密码不正确，请重新输入")
        click("settings_privacy")
        // 300,000 bytes show as 0.3 MB when rounded to one decimal.
        compose.shows("已占用 0.3 MB")
        click("analytics_consent")
        compose.onNodeWithTag("analytics_consent").assertIsOn()
        // The switch turns on the application-wide analytics, not only the toggle's own state.
        assertTrue(application.analytics.enabled)
        compose.onNodeWithTag("public_cache_clear").performScrollTo().performClick()
        // Clearing the public caches brings the reported size back to zero.
        compose.shows("已占用 0.0 MB")
    }

    @Test
    fun anUpdateWaitsForWifiThenTheUnsignedDownloadIsRefused() {
        openSettings("settings_updates")
        click("app_check_update")
        waitFor { shown("app_update_result") }
        compose.onNodeWithText("线上正式版 0.5.0").assertExists()
        compose.onNodeWithTag("update_wifi_download").performScrollTo().performClick()
        waitFor { shown("update_download_status") }
        // While no Wi-Fi connection is active, the download stays waiting.
        compose.onNodeWithText("等待Wi-Fi或系统下载条件").assertExists()
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        // Makes Wi-Fi the active network, so the waiting download can start.
        shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(wifi)
        // The model polls once a second of the composition's clock.
        waitFor { compose.mainClock.advanceTimeBy(100); compose.onAllNodesWithText("安装包校验失败，请重新下载").fetchSemanticsNodes().isNotEmpty() }
        // The refused archive is deleted from the cache folder.
        assertFalse(File(application.cacheDir, "app-update.apk").exists())
    }

    @Test
    fun firstRunAsksConsentThenOffersTheUpdateThenTheAdOpensItsArticle() {
        // Accepting the privacy prompt on first run lets the update prompt follow.
        click("privacy_continue")
        waitFor { shown("upgrade_later") }
        compose.onNodeWithText("发现新版本 0.5.0").assertExists()
        click("upgrade_later")
        openAd()
        val app = ViewModelProvider(compose.activity)[AppModel::class.java]
        waitFor { app.publicEntries.isNotEmpty() }
        // The ad's target opens article 101 as the latest public entry in the app model.
        assertEquals("https://portal.example/zh/articles/101/", app.publicEntries.last().source.url)
        assertFalse(shown("startup_ad_fullscreen"))
    }

    private fun openAd() {
        // Waits until the ad's open button is both shown and no longer disabled, because tapping a
        // disabled button would do nothing.
        waitFor { shown("startup_ad_open") && SemanticsProperties.Disabled !in compose.onNodeWithTag("startup_ad_open").fetchSemanticsNode().config }
        compose.onNodeWithTag("startup_ad_open").performClick()
    }

    @Test
    fun anAdForTheAboutPageOpensTheInAppAboutTool() {
        click("privacy_decline_analytics")
        click("upgrade_later")
        openAd()
        compose.shows("关于我们 / About")
        // The about page opens inside the app, on tab 4.
        assertEquals(4, ViewModelProvider(compose.activity)[AppModel::class.java].selectedTab)
    }

    @Test
    fun theSystemsInstallResultsReachTheUpdateFlow() {
        // Saves install session 12 before launch, so broadcasts for session 12 count as this app's
        // install.
        application.getSharedPreferences("app-operations", Context.MODE_PRIVATE).edit().putInt("install-session", 12).commit()
        openSettings("settings_updates")
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Sends AppInstallReceiver a result for session 12 with the given status and the confirm
        // intent to start.
        val result = { status: Int -> application.sendBroadcast(Intent(application, AppInstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_SESSION_ID, 12).putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm)) }
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        // A pending user action makes the activity start the confirm intent.
        waitFor { compose.mainClock.advanceTimeBy(100); shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals(confirm.action, shadowOf(compose.activity).nextStartedActivity.action)
        result(PackageInstaller.STATUS_FAILURE_ABORTED)
        // An aborted session shows the cancelled text and offers the action again.
        waitFor { compose.mainClock.advanceTimeBy(100); compose.onAllNodesWithText("已取消，可再次操作").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun afterConsentTheAppsEventsReachThePortal() {
        click("privacy_continue")
        click("upgrade_later")
        click("nav_tab_1")
        // The string form of each name is quoted, so the quotes are trimmed before comparing.
        val names = { area.events.map { it["name"].toString().trim('"') } }
        waitFor { names().containsAll(listOf("first_open", "session_start", "screen_view")) }
        // Every recorded event carries the same install id.
        assertEquals(1, area.events.map { it["install_id"] }.toSet().size)
    }

    @Test
    fun theAdImageComesThroughThePublicImageCache() {
        click("privacy_decline_analytics")
        click("upgrade_later")
        waitFor { shown("startup_ad_open") }
        // The ad's image URL becomes readable from the public image cache, so the ad loaded
        // through that cache.
        waitFor { application.publicCaches.images.read("https://images-one.example/ads/7-2.png") != null }
    }
}
