/*
 * Drives the learning and tool screens through the UI and checks the results both on screen and in
 * the portal's learning state. Each test starts from the member tab via `open`, or from the member
 * centre's likes. It then waits on semantics nodes with `waitFor` and asserts on the browser URL,
 * clipboard, cache or started intent. `has`, `item` and `read` turn a failed scroll-to-node into
 * false, so they can be polled instead of throwing. The portal rule runs before the activity rule,
 * so the signed-in account exists before `MainActivity` launches.
 */
package com.dorvaren.android.learning

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.dorvaren.android.AppModel
import com.dorvaren.android.DorvarenApplication
import com.dorvaren.android.LearningModel
import com.dorvaren.android.MainActivity
import com.dorvaren.android.menu
import com.dorvaren.android.openCentre
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.LearningArea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Trade learning and its tools from the member tab's business grid, signed in as 李伟 (1001), against the stand-in portal. */
@RunWith(RobolectricTestRunner::class)
class LearningTest {
    /**
     * Order 0 makes this the outer rule, so its setup finishes before the activity rule below
     * launches the activity.
     */
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each read resolves the model from the activity as it
     * is at that moment.
     */
    private val app get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    /**
     * Portal-side learning state: its likes, saves and comments are read to confirm what the UI
     * sent.
     */
    private val learning get() = portal.portal.area<LearningArea>()

    /**
     * Fetching nodes returns an empty list instead of throwing when nothing matches, so this can
     * be polled inside `waitFor`.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun text(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun open(key: String) {
        // Tapping the tab earlier could reach the member centre before the account is signed in.
        waitFor { app.sessionReady && app.account.signedIn }
        compose.onNodeWithTag("nav_tab_4").performClick()
        waitFor { shown("member_center") }
        // The menu entry may sit off-screen in the member centre, so the list is scrolled to it
        // before the click.
        compose.onNodeWithTag("member_center").performScrollToNode(hasTestTag("member_menu_$key"))
        compose.onNodeWithTag("member_menu_$key").performClick()
    }
    private fun click(tag: String) {
        waitFor { shown(tag) }
        // Scrolling fails when the node has no scrollable parent; `runCatching` lets the click go
        // ahead anyway.
        compose.onNodeWithTag(tag).apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * With no clip, the safe calls give null and `toString()` turns it into the text "null", so a
     * comparison fails rather than throwing.
     */
    private fun clip() = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()

    /**
     * `performScrollToNode` throws when the list has no matching node, or the list is absent; this
     * maps that to false.
     */
    private fun has(list: String, matcher: SemanticsMatcher) = runCatching { compose.onNodeWithTag(list).performScrollToNode(matcher) }.isSuccess
    private fun item(tag: String) = has("learning_list", hasTestTag(tag))
    private fun read(text: String) = has("learning_detail", hasText(text, substring = true))

    @Test
    fun browsesPagesChannelsSearchAndReadsACourseAndItsLessons() {
        open("tradeLearning")
        waitFor { item("learning_more") }
        // The first page holds article 6 but not article 7, which only arrives after the "more"
        // button.
        assertTrue(item("learning_article_6") && !item("learning_article_7"))
        compose.onNodeWithTag("learning_more").performClick()
        waitFor { item("learning_article_7") }
        // A search covers every kind, and a kind's channel narrows it.
        compose.onNodeWithTag("learning_search").performTextInput("报关")
        compose.onNodeWithTag("learning_search").performImeAction()
        // A search result mixes videos and courses and drops articles that don't match the query.
        waitFor { item("learning_video_3") && item("learning_course_4") && !item("learning_article_1") }
        click("learning_channel_course")
        waitFor { item("learning_course_4") && !item("learning_video_3") }
        compose.onNodeWithTag("learning_course_4").performClick()
        waitFor { read("本课程分两节") && read("如何回复一封询盘") }
        // A lesson opens in the same screen, and back returns to its course.
        compose.onNodeWithText("如何回复一封询盘").performClick()
        waitFor { read("确认买家要的规格") }
        // Tapping the node described by the lesson's title leads back, as the wait for the
        // course's text shows.
        compose.onNodeWithContentDescription("如何回复一封询盘").performClick()
        waitFor { read("本课程分两节") }
        // After going back, the selected item is the course again, not the lesson.
        assertEquals("https://academy.example/zh/course/4/", ViewModelProvider(compose.activity)[LearningModel::class.java].selected?.url)
        // The course and its lesson stay cached side by side.
        val cache = (compose.activity.application as DorvarenApplication).publicCaches.learning
        // Both the course and the lesson it opened must still be in the cache.
        assertTrue(listOf("https://academy.example/zh/course/4/", "https://academy.example/zh/article/1/").all { cache.read(it) != null })
        // A video lesson hands its upload to the device's player.
        waitFor { read("十分钟看懂报关流程") }
        compose.onNodeWithText("十分钟看懂报关流程").performClick()
        waitFor { read("播放视频") }
        compose.onNodeWithText("播放视频").performClick()
        waitFor { shown("media_panel") }
        // "播放视频" appears in both the detail and the media panel; the ancestor check picks the
        // panel's button.
        compose.onNode(hasText("播放视频") and hasAnyAncestor(hasTestTag("media_panel"))).performClick()
        // The player is reached by a started intent whose data is the video's URL, as Robolectric
        // records it.
        assertEquals("https://videohost.example/xx/uploads/videos/2025/02/b95355c60c784463c1536dacfa1da8d5.mp4", shadowOf(compose.activity).nextStartedActivity.data.toString())
    }

    @Test
    fun likesSavesCommentsAndCopiesTheShareAndDownloadLinks() {
        open("tradeLearning")
        waitFor { item("learning_course_4") }
        compose.onNodeWithTag("learning_course_4").performClick()
        // The course starts with two likes, so one like makes three.
        waitFor { text("点赞 2") }
        click("learning_like")
        waitFor { text("已赞 3") }
        click("learning_save")
        waitFor { text("已收藏") }
        // Checks that the portal saw both the like and the save for member 1001.
        assertTrue(1001 in learning.likes.getValue("course:4") && 1001 in learning.saves.getValue("course:4"))
        click("learning_save")
        waitFor { text("收藏") && !text("已收藏") }
        click("learning_like")
        waitFor { text("点赞 2") }
        // A second tap undoes each action, both on screen and in the portal.
        assertTrue(1001 !in learning.likes.getValue("course:4") && 1001 !in learning.saves.getValue("course:4"))
        click("learning_share")
        assertEquals("https://academy.example/zh/course/4/", clip())
        // Comments come ten at a time, newest first; a new one waits for review.
        click("learning_comments")
        waitFor { has("learning_comment_list", hasText("第3条学习心得", substring = true)) }
        // Comments are newest first, so the first page shows the third comment but not the first.
        assertTrue(!has("learning_comment_list", hasText("第1条学习心得", substring = true)))
        compose.onNodeWithTag("learning_comment_list").performScrollToNode(hasTestTag("learning_comments_more"))
        compose.onNodeWithTag("learning_comments_more").performClick()
        waitFor { has("learning_comment_list", hasText("第1条学习心得", substring = true)) }
        compose.onNodeWithTag("learning_comment_input").performTextInput("讲得清楚，谢谢")
        click("learning_comment_submit")
        waitFor { text("评论已收到，等待审核") }
        // `single` also fails if the same comment was stored twice.
        assertTrue(learning.comments.single { it.body == "讲得清楚，谢谢" }.let { it.member == 1001 && !it.published })
        // A file's download link is the learning site's, for its language and id.
        compose.onNodeWithText("关闭").performClick()
        // This node returns from the course to the list, where file 5 can be found.
        compose.onNodeWithContentDescription("外贸入门课程").performClick()
        waitFor { item("learning_file_5") }
        compose.onNodeWithTag("learning_file_5").performClick()
        waitFor { read("资料下载需要学习站授权") }
        click("learning_download")
        assertEquals("https://academy.example/zh/download/5/", clip())
    }

    /** A liked course opens from the member centre's likes, and system back from one of its lessons returns to the course. */
    @Test
    fun backFromALessonOfALikedCourseReturnsToTheCourse() {
        // Seeds the like in the portal before the UI opens, so the likes tab lists the course.
        learning.likes.getValue("course:4") += 1001
        openCentre(compose)
        compose.menu("member_tab_like")
        compose.menu("member_content_4")
        waitFor { read("本课程分两节") && read("如何回复一封询盘") }
        compose.onNodeWithText("如何回复一封询盘").performClick()
        waitFor { read("确认买家要的规格") }
        // Uses the system back dispatcher rather than an on-screen control.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor { read("本课程分两节") }
    }

    /**
     * Searches the view tree depth-first from the decor view and returns the first `WebView`, or
     * null if there is none.
     */
    private fun webView(view: View = compose.activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun toolsAndAboutOpenTheirSitesInTheInAppBrowser() {
        open("tradeTools")
        // The in-app browser's view is made on the next frame.
        compose.waitForIdle()
        assertEquals("https://alpha.example/", shadowOf(webView()).lastLoadedUrl)
        compose.onNodeWithText("返回").performClick()
        // The English About page is on the tool site too.
        compose.runOnUiThread { app.switchLanguage() }
        open("about")
        compose.waitForIdle()
        assertEquals("https://echo.example/en/about/", shadowOf(webView()).lastLoadedUrl)
    }
}
