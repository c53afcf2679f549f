/*
 * Drives MainActivity under Robolectric against PortalRule and checks what a reader sees and what
 * the portal stores. PublicContentTest acts as a guest, and ArticleTest as member 1001 on a
 * signed-in device. Each test first clears the first-run dialogs with openHome. It then moves by
 * test tags and text, using shows and enabled to wait for loads. Finally it reads HomeArea or
 * MemberArea to confirm the server-side effect.
 */
package com.dorvaren.android.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dorvaren.android.MainActivity
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.HomeArea
import com.dorvaren.stub.MemberArea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What a feed item opens, as a guest: topic timelines, items and device favourites. */
@RunWith(RobolectricTestRunner::class)
class PublicContentTest {
    /**
     * Order 0 brings the portal up before the activity rule launches MainActivity at order 1.
     */
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun followsATopicTagToItsTimeline() {
        compose.openHome()
        compose.onNodeWithTag("feed_more_news:103").performScrollTo().performClick()
        // The topic tag is clickable only once the item's tags have loaded.
        waitFor { compose.onAllNodes(hasTestTag("topic_news:103_pigs")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("topic_news:103_pigs").performClick()
        compose.shows("#生猪")
        // Every article tagged pigs, whatever its channel: the knowledge one too.
        compose.shows("断奶仔猪日粮配制要点")
        compose.onNodeWithText("仔猪价格创年内新高").assertExists()
        compose.onNodeWithText("断奶仔猪日粮配制要点").performClick()
        compose.shows("适量添加酸化剂和优质蛋白有助于减少腹泻。")
        compose.onNodeWithTag("reader_back").performClick()
        // Two steps back: the reader returns to the timeline, and 返回 leaves the timeline for home.
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithTag("home_feed").assertExists()
    }

    @Test
    fun opensAFeedItemAndGoesBack() {
        compose.openHome()
        compose.onNodeWithTag("channel_health").performScrollTo().performClick()
        compose.shows("春季猪腹泻的防控")
        compose.onNodeWithText("春季猪腹泻的防控").performClick()
        compose.shows("发现病猪及时隔离并就医。")
        compose.onNodeWithTag("article_title").assertExists()
        // The system back closes the article and lands on the health channel list rather than the
        // feed.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.shows("家禽免疫程序的制定")
        compose.onNodeWithTag("article_body").assertDoesNotExist()
    }

    @Test
    fun savesAnArticleOnTheDeviceAndListsIt() {
        compose.openHome()
        compose.onNodeWithText("春季家禽生物安全检查启动").performClick()
        compose.shows("检查重点包括人员车辆消毒、野鸟防控和病死禽处理。")
        // Waits until the save tool is no longer disabled, since a click while loading would be
        // ignored.
        compose.enabled("reader_save")
        compose.onNodeWithTag("reader_save").performClick()
        compose.shows("收藏状态已确认")
        compose.onNodeWithText("已收藏").assertExists()
        compose.onNodeWithTag("reader_back").performClick()
        compose.onNodeWithTag("nav_tab_4").performClick()
        compose.onNodeWithText("全部功能").performScrollTo().performClick()
        compose.shows("返回 · 全部功能")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("本机收藏"))
        compose.onNodeWithText("本机收藏").performClick()
        compose.shows("春季家禽生物安全检查启动")
        // A guest save stays on the device, so the member store is empty.
        assertTrue(portal.portal.area<MemberArea>().saved.isEmpty())
    }
}

/** A signed-in member reads an article, acts on it and saves it to the account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ArticleTest {
    /**
     * The portal starts with device 1001 already signed in.
     */
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Re-read on each use, so waits below see new events and comments.
     */
    private val home get() = portal.portal.area<HomeArea>()

    @Test
    fun readsAnArticleWhichLeavesTheUnreadFeed() {
        compose.openHome()
        compose.onNodeWithText("春季家禽生物安全检查启动").performClick()
        compose.shows("检查重点包括人员车辆消毒、野鸟防控和病死禽处理。")
        // Opening the article records a read event for member 1001 and article 102.
        waitFor { Triple(1001, "article", 102L) in home.events }
        compose.onNodeWithTag("reader_back").performClick()
        // Back on home the feed reloads; its refresh button shows once that load is done.
        waitFor { runCatching { compose.onNodeWithTag("home_feed").performScrollToNode(hasTestTag("feed_refresh")) }.isSuccess }
        compose.onNodeWithTag("feed_refresh").performClick()
        compose.shows("全国生猪产业大会五月举办")
        // After the refresh the read article must drop out of the unread feed.
        waitFor { compose.onAllNodesWithText("春季家禽生物安全检查启动").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun likesCommentsRepliesAndReports() {
        compose.openHome()
        compose.onNodeWithTag("channel_knowledge").performScrollTo().performClick()
        compose.onNodeWithText("猪舍春季通风管理").also { compose.shows("猪舍春季通风管理") }.performClick()
        compose.shows("建议采用最小通风量并结合温控。")
        compose.enabled("reader_like")
        compose.onNodeWithTag("reader_like").performClick()
        compose.shows("已赞")
        compose.onNodeWithTag("reader_comments").performClick()
        // Nothing has failed yet, so neither editor tells a screen reader of an error.
        assertTrue(compose.onAllNodesWithContentDescription("COMMENT_EDITOR").fetchSemanticsNodes().none { SemanticsProperties.Error in it.config })
        // Index 0 is the top-level comment editor; the reply editor appears as index 1 once a
        // reply is opened.
        compose.onAllNodesWithContentDescription("COMMENT_EDITOR")[0].performTextInput("通风这部分写得很清楚")
        compose.onAllNodesWithText("提交评论")[0].performClick()
        compose.onNodeWithContentDescription("CONFIRM_COMMENT").performClick()
        compose.shows("服务端确认评论已公开")
        compose.shows("通风这部分写得很清楚")
        // single() also checks that exactly one comment was stored.
        val parent = home.comments.single()
        compose.onNodeWithContentDescription("REPLY_TO_COMMENT ${parent.id}").performClick()
        compose.shows("回复评论 ${parent.id}")
        compose.onAllNodesWithContentDescription("COMMENT_EDITOR")[1].performTextInput("同意，补充一点")
        compose.onAllNodesWithText("提交评论")[1].performClick()
        waitFor { home.comments.size == 2 }
        compose.onNodeWithContentDescription("REPORT_REASON").performTextInput("这条内容需要核实数据来源")
        // The report button stays disabled until a reason is typed.
        waitFor { SemanticsProperties.Disabled !in compose.onNodeWithText("提交举报").fetchSemanticsNode().config }
        compose.onNodeWithText("提交举报").performClick()
        compose.onNodeWithContentDescription("CONFIRM_REPORT").performClick()
        waitFor { home.reports.isNotEmpty() }
        // The top comment has depth 1 and parent 0, and the reply has depth 2 and points at it.
        assertEquals(listOf(1 to 0L, 2 to parent.id), home.comments.map { it.depth to it.parent })
        assertEquals(Triple("knowledge:302", 1001, "这条内容需要核实数据来源"), home.reports.single())
        // Likes are stored per article under an m-prefixed member id.
        assertEquals(setOf("m1001"), home.likes.getValue("knowledge:302"))
    }

    @Test
    fun savesAnArticleToTheAccount() {
        compose.openHome()
        compose.onNodeWithText("春季家禽生物安全检查启动").performClick()
        compose.shows("检查重点包括人员车辆消毒、野鸟防控和病死禽处理。")
        compose.enabled("reader_save")
        compose.onNodeWithTag("reader_save").performClick()
        compose.shows("已收藏")
        assertEquals(setOf("https://portal.example/zh/articles/102/"), portal.portal.area<MemberArea>().saved[1001])
        // The second click on the saved tool removes the save; orEmpty covers the member's entry
        // disappearing entirely.
        compose.enabled("reader_save")
        compose.onNodeWithTag("reader_save").performClick()
        waitFor { portal.portal.area<MemberArea>().saved[1001].orEmpty().isEmpty() }
    }
}
