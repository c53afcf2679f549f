/*
 * Drives the friend, message, notice, draft, visitor and feedback pages of the member centre as
 * member 1001, and checks each result in the portal areas, mostly SocialArea. Each test seeds its
 * area before the activity opens. It then reaches its page through openCentre and a menu entry or
 * the full services list, and usually confirms an action through the member_confirm dialog. The
 * helpers at the end find a clickable chip, a button by its text inside a tagged workspace row, or
 * an entry in a list that scrolls to an index. The chip and row helpers wait until a matching node
 * is enabled before tapping it.
 */
package com.dorvaren.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dorvaren.android.home.enabled
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.CommunityArea
import com.dorvaren.stub.ForumComment
import com.dorvaren.stub.ForumDraft
import com.dorvaren.stub.MemberArea
import com.dorvaren.stub.Message
import com.dorvaren.stub.NewsDraft
import com.dorvaren.stub.SocialArea
import com.dorvaren.stub.Visit
import com.dorvaren.stub.WorkspaceArea
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Friends, messages, notices, drafts, visitors and feedback, done through the workspace of tab 4 against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val social get() = portal.portal.area<SocialArea>()

    @Test
    fun findAskAndAcceptFriendsThenOpenAProfile() {
        // Seeds a pending request from 1003 to 1001, stored as a (from, to) pair.
        social.requests += 1003 to 1001
        openCentre(compose)
        compose.menu("member_menu_friend")
        compose.chip("找会员")
        compose.rowButton(1002, "关注")
        compose.onNodeWithTag("member_confirm").performClick()
        // Following 1002 is stored as the pair (1001, 1002).
        waitFor { 1001 to 1002L in portal.portal.area<MemberArea>().follows }
        compose.chip("找会员")
        compose.rowButton(1002, "加好友")
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("好友申请已发送")
        // The sent request joins the seeded one, in the same (from, to) form.
        assertEquals(setOf(1003 to 1001, 1001 to 1002), social.requests)
        compose.chip("好友申请")
        compose.rowButton(1003, "接受")
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("已添加好友")
        compose.chip("好友")
        // The row's first Remove friend button asks too; cancelling keeps the friend.
        val remove = hasText("删除好友") and hasClickAction() and hasAnyAncestor(hasTestTag("member_row_1003"))
        waitFor { compose.onAllNodes(remove and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(remove)[0].performScrollTo().performClick()
        // Cancelling the confirm dialog keeps the friendship.
        compose.onNodeWithText("取消").performClick()
        compose.rowButton(1003, "查看主页")
        // Searches the unmerged tree, so text nested under the identity block is matched on its
        // own node.
        waitFor { compose.onAllNodes(hasText("王芳") and hasAnyAncestor(hasTestTag("personal_identity")), true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForTag("personal_update_302")
        // Accepting 1003's request stored the friendship as (1001, 1003), and the cancelled
        // removal left it in place.
        assertEquals(setOf(1001 to 1003), social.friends)
    }

    @Test
    fun readAndAnswerAPrivateMessage() {
        // Seeds one unread message from 1002 to 1001.
        social.messages += Message(1, 1002, 1001, "您好，请问豆粕现货还有吗？", "2025-04-01 09:00")
        openCentre(compose)
        compose.menu("member_menu_message")
        compose.waitForText("1 条新消息")
        compose.rowButton(1002, "查看主页")
        compose.waitForText("您好，请问豆粕现货还有吗？")
        compose.field("内容").performTextReplacement("有的，下周可发货。")
        compose.onNodeWithText("发送").performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("私信已发送")
        // The reply is stored last, sent from 1001 to 1002.
        assertEquals(Triple(1001, 1002, "有的，下周可发货。"), social.messages.last().let { Triple(it.from, it.to, it.body) })
        compose.enabled("chat_mark_read")
        compose.onNodeWithTag("chat_mark_read").performClick()
        // Marking the chat read flags the seeded message as read.
        waitFor { social.messages.first().read }
    }

    @Test
    fun openAndMarkANotice() {
        // A comment by member 1002 on post 304 gives member 1001 a notice with id 9901.
        portal.portal.area<CommunityArea>().comments += ForumComment(9901, 304, 0, 9901, 1, 1002, "2025-04-02", "精料比例可以提到七三。")
        openCentre(compose)
        compose.menu("member_menu_all")
        compose.allServices("member_all_workspace_notifications")
        compose.waitForText("Anna Berg 评论了你的帖子")
        compose.rowButton(9901, "标记已读")
        // Read notices are stored as (member, notice id) pairs.
        waitFor { 1001 to 9901L in social.readNotices }
        compose.enabled("member_notice_open_9901")
        compose.onNodeWithTag("member_notice_open_9901").performClick()
        compose.waitForText("肉牛育肥期精料比例求建议")
    }

    @Test
    fun openANewsDraftAndDeleteADiscussionDraft() {
        portal.portal.area<WorkspaceArea>().drafts += NewsDraft(5101, 1001, 2, "春季防疫要点", "春季是疫病高发期，应做好消毒。", "industry")
        portal.portal.area<CommunityArea>().drafts[9101] = ForumDraft(9101, 1001).apply { title = "母猪分娩舍温度怎么控制"; version = 3 }
        openCentre(compose)
        compose.menu("member_menu_draft")
        compose.rowButton(9101, "删除")
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("草稿已删除")
        // Deleting the discussion draft leaves the community area with no drafts.
        assertEquals(setOf<Long>(), portal.portal.area<CommunityArea>().drafts.keys)
        compose.rowButton(5101, "编辑")
        // Editing the news draft opens the editor with its saved title.
        waitFor { compose.onAllNodes(hasTestTag("editor_title") and hasText("春季防疫要点")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun clearVisitsThenTurnVisitRecordsOff() {
        social.visits += Visit(1, 1002, 1001, "2025-04-01 10:00")
        openCentre(compose)
        compose.menu("member_menu_visitor")
        compose.waitForTag("member_row_1")
        compose.onNodeWithText("清除记录").performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("访客记录已清除")
        assertEquals(0, social.visits.size)
        // Waits for the switch to be enabled; onNode below needs exactly one toggleable node on
        // the page.
        waitFor { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        // Turning records off puts member 1001 into visitsOff.
        waitFor { 1001 in social.visitsOff }
    }

    @Test
    fun sendFeedback() {
        openCentre(compose)
        compose.menu("member_menu_all")
        compose.allServices("member_all_workspace_suggestion")
        compose.field("内容").performTextReplacement("希望增加饲料原料价格提醒功能")
        compose.onNodeWithText("发送").performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("感谢你的建议")
        // Exactly one feedback entry exists, and it holds the sent text.
        assertEquals("希望增加饲料原料价格提醒功能", social.feedback.single().body)
    }
}

/** Opens the workspace chip [label] once it takes clicks. */
internal fun AndroidComposeTestRule<*, *>.chip(label: String) {
    // Waits for an enabled, clickable node with the label; onNode then needs exactly one clickable
    // match.
    waitFor { onAllNodes(hasText(label) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(label) and hasClickAction()).performClick()
}

/** Taps the button [label] of the workspace row of [id] once it takes clicks. */
internal fun AndroidComposeTestRule<*, *>.rowButton(id: Long, label: String): SemanticsNodeInteraction {
    // Limits the match to descendants of the row tagged member_row_[id], so the same label on
    // other rows doesn't count.
    val button = hasText(label) and hasClickAction() and hasAnyAncestor(hasTestTag("member_row_$id"))
    waitFor { onAllNodes(button and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    return onNode(button).performScrollTo().performClick()
}

/** Opens the entry tagged [tag] of the full services list. */
internal fun AndroidComposeTestRule<*, *>.allServices(tag: String) {
    // The page is ready once a list that can scroll to an index exists, and the entry may stay
    // off-screen until that list scrolls to it.
    waitFor { onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag(tag))
    onNodeWithTag(tag).performClick()
}
