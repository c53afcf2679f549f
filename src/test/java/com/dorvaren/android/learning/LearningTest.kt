package com.dorvaren.android.learning

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.dorvaren.android.AppModel
import com.dorvaren.android.LearningModel
import com.dorvaren.android.MainActivity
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

/** J47-J49 from the member tab's business grid, signed in as 李伟 (1001), against the stand-in portal. */
@RunWith(RobolectricTestRunner::class)
class LearningTest {
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    private val learning get() = portal.portal.area<LearningArea>()

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun text(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun open(key: String) {
        waitFor { app.sessionReady && app.account.signedIn }
        compose.onNodeWithTag("nav_tab_4").performClick()
        waitFor { shown("member_center") }
        compose.onNodeWithTag("member_center").performScrollToNode(hasTestTag("member_menu_$key"))
        compose.onNodeWithTag("member_menu_$key").performClick()
    }
    private fun click(tag: String) {
        waitFor { shown(tag) }
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }
    private fun clip() = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()

    private fun has(list: String, matcher: SemanticsMatcher) = runCatching { compose.onNodeWithTag(list).performScrollToNode(matcher) }.isSuccess
    private fun item(tag: String) = has("learning_list", hasTestTag(tag))
    private fun read(text: String) = has("learning_detail", hasText(text, substring = true))

    @Test
    fun browsesPagesChannelsSearchAndReadsACourseAndItsLessons() {
        open("tradeLearning")
        waitFor { item("learning_more") }
        assertTrue(item("learning_article_6") && !item("learning_article_7"))
        compose.onNodeWithTag("learning_more").performClick()
        waitFor { item("learning_article_7") }
        // A search covers every kind, and a kind's channel narrows it.
        compose.onNodeWithTag("learning_search").performTextInput("报关")
        compose.onNodeWithTag("learning_search").performImeAction()
        waitFor { item("learning_video_3") && item("learning_course_4") && !item("learning_article_1") }
        click("learning_channel_course")
        waitFor { item("learning_course_4") && !item("learning_video_3") }
        compose.onNodeWithTag("learning_course_4").performClick()
        waitFor { read("本课程分两节") && read("如何回复一封询盘") }
        // A lesson opens in the same screen, and back returns to its course.
        compose.onNodeWithText("如何回复一封询盘").performClick()
        waitFor { read("确认买家要的规格") }
        compose.onNodeWithContentDescription("如何回复一封询盘").performClick()
        waitFor { read("本课程分两节") }
        assertEquals("https://academy.example/zh/course/4/", ViewModelProvider(compose.activity)[LearningModel::class.java].selected?.url)
    }
}
