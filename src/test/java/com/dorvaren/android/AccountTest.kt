/*
 * Robolectric tests that drive MainActivity against the portal served by PortalRule, checking both
 * the screen and the portal's own session and member state. Helpers reach the sign-in page through
 * the account tab, fill the form, and wait after each click until AppModel.authBusy clears.
 * Together they cover password checks, a session kept across restarts, registration with mail
 * verification, quick sign-in and forgetting it, and the language switch.
 */
package com.dorvaren.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.dorvaren.android.data.Account
import com.dorvaren.android.data.LocalServer
import com.dorvaren.android.home.shows
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.SessionArea
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing in, signing up and the account through the account tab and the home header, against the stand-in portal. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Order 0 makes the portal rule the outer one, so the portal exists before MainActivity
     * launches and outlives it.
     */
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * It is a getter because the activity, and with it the view model, can change between reads.
     */
    private val app get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    private val session get() = portal.portal.area<SessionArea>()
    /**
     * Ids of members holding a portal session; an empty list means nobody is signed in on the
     * portal side.
     */
    private fun signedInMembers() = portal.portal.sessions.values.mapNotNull { it.member?.id }

    private fun click(tag: String) {
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        // Waiting on authBusy instead of a fixed delay keeps the next step from racing the account
        // request.
        waitFor { !app.authBusy }
    }

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /** The account tab's sign-in page, through the workbench's sign-in entry. */
    private fun openSignIn() {
        waitFor { app.sessionReady }
        compose.onNodeWithTag("nav_tab_4").performClick()
        // The tab may already show the login form or may show the sign-in/sign-up entry first; the
        // entry is tapped only in the second case.
        waitFor { shown("account_login") || compose.onAllNodesWithText("登录 / 注册").fetchSemanticsNodes().isNotEmpty() }
        if (!shown("account_login")) compose.onNodeWithText("登录 / 注册").performClick()
    }

    /** The account settings (all services, then settings), where a signed-in member signs out. */
    private fun openSettings() {
        compose.onNodeWithTag("nav_tab_4").performClick()
        waitFor { shown("member_menu_all") }
        click("member_menu_all")
        click("member_all_settings")
    }

    private fun signIn(login: String, password: String) {
        compose.onNodeWithTag("account_login").performTextReplacement(login)
        compose.onNodeWithTag("account_password").performTextReplacement(password)
        click("account_sign_in")
    }

    @Test
    fun signsInWithTheRightPasswordOnly() {
        openSignIn()
        signIn("liwei", "wrong-password-1")
        compose.onNodeWithText("账号或密码不正确，请重新输入").assertExists()
        // A wrong password must leave no portal session at all.
        assertTrue(signedInMembers().isEmpty())
        signIn("liwei", "green-pasture-2024")
        compose.shows("李伟")
        assertEquals(Account(true, 1001), app.account)
        assertEquals(listOf(1001), signedInMembers())
    }

    @Test
    fun aSessionSurvivesARestartOfTheActivityUntilThePortalEndsIt() {
        openSignIn()
        signIn("liwei", "green-pasture-2024")
        var scenario = compose.activityRule.scenario
        // Closes the activity and launches a new one, then waits for the new AppModel's session
        // check. The account comes from the saved session, not from the old model.
        fun restart(): AppModel {
            scenario.close()
            var model: AppModel? = null
            scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { model = ViewModelProvider(it)[AppModel::class.java] }
            waitFor { model!!.sessionReady }
            return model!!
        }
        assertEquals(Account(true, 1001), restart().account)
        // Clearing the portal's sessions ends the saved one, so the next restart must fall back to
        // an empty Account.
        portal.portal.sessions.clear()
        assertEquals(Account(), restart().account)
        scenario.close()
    }

    @Test
    fun registersThenResendsAndSignsInOnceVerified() {
        openSignIn()
        click("account_register_open")
        compose.onNodeWithTag("account_email").performTextInput("zhao.lei@example.com")
        compose.onNodeWithTag("account_name").performTextInput("赵磊")
        compose.onNodeWithTag("account_new_password").performTextInput("spring-meadow-88")
        click("account_register")
        compose.onNodeWithText("注册已提交，请在邮箱中完成验证后登录").assertExists()
        val member = portal.portal.member("zhao.lei@example.com")!!
        assertFalse(member.verified)
        click("account_resend")
        // Registration and the resend each put one mail in the outbox, both addressed to the new
        // email.
        assertEquals(listOf("zhao.lei@example.com", "zhao.lei@example.com"), session.outbox.map { it.to })
        compose.onNodeWithText("如该邮箱已注册且尚未验证，验证邮件已重新发送，请检查邮箱").assertExists()
        // Unverified, the new account can't sign in; the link of the mail verifies it.
        click("account_sign_in_open")
        signIn("zhao.lei@example.com", "spring-meadow-88")
        compose.onNodeWithText("请先完成邮箱验证，再登录").assertExists()
        // Fetching the mail's link through LocalServer without following redirects verifies the
        // member; the response itself is not needed.
        OkHttpClient.Builder().addInterceptor(LocalServer).followRedirects(false).build()
            .newCall(Request.Builder().url(session.outbox.last().link).build()).execute().close()
        assertTrue(member.verified)
        signIn("zhao.lei@example.com", "spring-meadow-88")
        assertEquals(Account(true, member.id), app.account)
    }

    @Test
    fun signsOutThenQuickSignsInThenForgetsTheSavedLogin() {
        openSignIn()
        signIn("annaberg", "northern-barley-77")
        openSettings()
        click("account_logout")
        assertEquals(Account(), app.account)
        assertTrue(signedInMembers().isEmpty())
        openSignIn()
        // Quick sign-in uses the saved login without a password and creates a fresh portal
        // session.
        click("account_quick")
        compose.shows("Anna Berg")
        assertEquals(listOf(1002), signedInMembers())
        openSettings()
        click("account_logout")
        openSignIn()
        click("account_forget")
        compose.onNodeWithText("已忘记此设备保存的登录").assertExists()
        // Forgetting empties the portal's quick-login store as well as removing the button.
        assertTrue(session.quick.isEmpty())
        compose.onNodeWithTag("account_quick").assertDoesNotExist()
    }

    @Test
    fun switchingTheLanguageReloadsTheHomeFeedInEnglish() {
        // The language toggle must reload the feed so the Chinese headline is gone, not merely
        // relabel the navigation.
        compose.shows("生猪出栏价格连续三周回升")
        compose.onNodeWithTag("home_language").performClick()
        compose.shows("Hog prices rise for a third straight week")
        compose.onNodeWithText("Home").assertExists()
        compose.onNodeWithText("生猪出栏价格连续三周回升").assertDoesNotExist()
    }
}
