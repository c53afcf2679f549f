/*
 * Drives the company management screens from tab 4 as the signed-in account 1001, then checks both
 * the screen text and what the portal's ManageArea stored. open waits for a ready, signed-in
 * session and taps a chain of tagged menu entries. tap waits for an enabled node with the exact
 * text. confirm adds the confirmation dialog step that every stored change goes through here. The
 * tests cover an inquiry reply with its status and assignee, a profile submission, rich
 * introduction editing, a website draft with publish and restore, a news article with an
 * attachment and a deletion, and the company's own home.
 */
package com.dorvaren.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.dorvaren.android.home.shows
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.ManageArea
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base64 bytes that the test writes to a cache file as the picked attachment; the screen is
 * expected to list it as image/png.
 */
private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

/** Company management through the member tab, signed in as the owner of company 56, against the stand-in portal. */
@RunWith(RobolectricTestRunner::class)
class ManagementJobsTest {
    /**
     * signedInDevice(1001) runs while the portal is set up, so the app starts with that account's
     * session.
     */
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    private val stored get() = portal.portal.area<ManageArea>()

    /**
     * Matches by substring, so text counts as shown even when it sits inside longer row text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) {
        // Waiting for an enabled match keeps the click from landing on a control that is still
        // disabled.
        waitFor { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo fails on a node that has no scrollable parent, so that failure is
        // ignored and the click still runs.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Taps the action, waits for the dialog's 确认 button and then presses it.
     */
    private fun confirm(text: String) {
        tap(text)
        compose.shows("确认")
        compose.onNodeWithText("确认").performClick()
    }

    /**
     * Tags are visited in order, so each later tag must be reachable from the screen the one
     * before it opened. Each one is scrolled into view first, because lazy rows off screen cannot
     * be clicked.
     */
    private fun open(vararg tags: String) {
        waitFor { app.sessionReady && app.account.signedIn }
        compose.onNodeWithTag("nav_tab_4").performClick()
        tags.forEach {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(it))
            compose.onNodeWithTag(it).performClick()
        }
    }

    private fun field(name: String, value: String) {
        waitFor { compose.onAllNodesWithTag("management_field_$name").fetchSemanticsNodes().isNotEmpty() }
        // performTextReplacement clears the field first, so the value replaces the seeded text
        // instead of being appended to it.
        compose.onNodeWithTag("management_field_$name").performScrollTo().performTextReplacement(value)
    }

    @Test
    fun repliesToAReceivedInquiryThenChangesItsStatusAndAssignsIt() {
        open("member_menu_all", "member_all_inquiries")
        // The count line shows that both received inquiries are listed.
        compose.waitForText("共 2 条")
        tap("#2001")
        compose.waitForText("请报价二十吨育肥猪配合饲料")
        compose.onNodeWithTag("inquiry_reply").performTextInput("可以供货，请确认交货月份。")
        confirm("发送回复")
        compose.waitForText("李伟 · ")
        // The status and assignee choices sit below the reply on a small screen.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasTestTag("inquiry_reply"))).performTouchInput { repeat(3) { swipeUp() } }
        confirm("沟通中")
        // The chosen status is stored in thread 2001 as in_discussion.
        waitFor { stored.threads[2001]?.status == "in_discussion" }
        confirm("Anna Berg")
        // Assigning the listed colleague stores member id 1002 as a string.
        waitFor { stored.threads[2001]?.assignee == "1002" }
        // The second element of each message pair is its text; the thread holds exactly the one
        // reply sent.
        assertEquals(listOf("可以供货，请确认交货月份。"), stored.threads.getValue(2001).messages.map { it.second })
    }

    @Test
    fun submitsTheCompanyProfileForReview() {
        open("member_menu_all", "member_all_manage_company")
        compose.waitForText("企业资料管理")
        field("address", "山东省潍坊市寒亭区")
        confirm("提交审核")
        compose.waitForText("已提交，等待审核")
        val profile = stored.companies.getValue(56).sections.getValue("profile")
        // Submitting stores the new address, marks the section pending and raises its version to
        // 2.
        assertEquals(Triple("山东省潍坊市寒亭区", "pending", 2L), Triple(profile.values["address"], profile.status, profile.version))
    }

    @Test
    fun aRichIntroductionFieldIsEditedByItsSegmentsAndPostedBackAsMarkup() {
        open("member_menu_intro")
        compose.waitForText("公司简介管理")
        // Switches the rich field to its segment view, where each paragraph is a separate editable
        // text.
        tap("Preview render")
        compose.onNode(hasText("公司成立于2008年，拥有三条配合饲料生产线。") and hasSetTextAction()).performTextReplacement("公司成立于2008年，现有四条配合饲料生产线。")
        tap("保存 / Save")
        confirm("提交审核")
        compose.waitForText("已提交，等待审核")
        // The edit goes back as markup: the leading marker, the changed first paragraph and the
        // untouched second one.
        assertEquals("<!--swyhub:rich:v1--><p>公司成立于2008年，现有四条配合饲料生产线。</p><p>年产能三十万吨，产品销往华东与华北。</p>",
            stored.companies.getValue(56).sections.getValue("introduction").values["description"])
    }

    @Test
    fun savesTheWebsiteDraftPublishesItAndRestoresTheFirstRevision() {
        open("member_menu_all", "member_all_manage_website")
        compose.waitForText("网站设置")
        field("seo_title", "青禾饲料官网")
        tap("保存到服务器草稿")
        compose.waitForText("网站草稿已保存或恢复")
        confirm("发布到公开站点")
        // Publishing copies the draft value into the published values.
        waitFor { stored.companies.getValue(56).site.published["seo_title"] == "青禾饲料官网" }
        val first = stored.companies.getValue(56).site.revisions.first()
        // Revision rows are labelled "#id · time"; confirming the first one restores its values
        // into the draft.
        confirm("#${first.id} · ${first.time}")
        waitFor { stored.companies.getValue(56).site.values["seo_title"] == "示例企业" }
        // The restore changes only the draft, so the published title remains.
        assertEquals("青禾饲料官网", stored.companies.getValue(56).site.published["seo_title"])
    }

    @Test
    fun writesANewsArticleThenDeletesAnotherFromTheList() {
        open("member_menu_companyNews")
        compose.waitForText("示例企业第三条生产线投产")
        compose.onNodeWithTag("company_article_create").performClick()
        compose.waitForText("标题 / Title")
        field("title", "第三条生产线投产现场开放日")
        field("author", "李伟")
        field("body", "示例企业第三条配合饲料生产线举办现场开放日，两百余家养殖场代表参观了原料仓、制粒车间与质检中心，并与技术团队交流了育肥猪饲料配方。".repeat(2))
        // The picked image is checked on the device and goes up with the article.
        val image = File(compose.activity.cacheDir, "line.png").apply { writeBytes(Base64.getDecoder().decode(PNG)) }
        tap("添加附件")
        // Robolectric records the picker intent instead of launching it; answering it with
        // RESULT_OK and the file's URI plays the user's choice.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        compose.waitForText("1. image/png")
        confirm("提交文章")
        compose.waitForText("已提交，等待审核")
        tap("返回")
        // Scrolling is retried because the list may still be reloading after the return.
        waitFor { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("第三条生产线投产现场开放日", substring = true)) }.isSuccess }
        val written = stored.articles.single { it.title == "第三条生产线投产现场开放日" }
        // The article is stored as pending, with one file renamed upload-1.png.
        assertEquals(listOf("pending", "upload-1.png image/png"), listOf(written.status) + written.files.map { "${it.name} ${it.type}" })
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("春季订货会在潍坊举行", substring = true))
        // Ticks the toggleable inside the other article's row to select it for deletion.
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("春季订货会在潍坊举行", substring = true))).performClick()
        confirm("删除")
        // Article 902 is the selected one, and it must leave both the portal and the list.
        waitFor { stored.articles.none { it.id == 902L } }
        waitFor { !shown("春季订货会在潍坊举行") }
    }

    @Test
    fun opensTheOwnCompanysPublicHome() {
        open("member_menu_company")
        compose.waitForText("专注猪禽配合饲料与预混料的生产企业")
    }
}
