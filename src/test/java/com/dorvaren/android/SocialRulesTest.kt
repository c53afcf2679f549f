/*
 * Drives the member centre of MainActivity under Robolectric and checks what lands in the portal's
 * SocialArea and WorkspaceArea. PortalRule has order 0 and so runs before the compose rule, which
 * has order 1; its setup block and the seeded message therefore exist before the activity
 * launches. Each test opens the centre with openCentre and moves through it by test tags and
 * button text. It then waits either on text in the UI or, through waitFor, on the portal's
 * collections. Some tests also change those collections directly (blocks, notices, a draft's
 * version) to set up a server-side condition the UI must meet.
 */
package com.dorvaren.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dorvaren.android.home.enabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.Message
import com.dorvaren.stub.NewsDraft
import com.dorvaren.stub.Notice
import com.dorvaren.stub.SocialArea
import com.dorvaren.stub.WorkspaceArea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the workspace's social jobs rest on: message and feedback lengths, blocked members, where a notice leads, a draft's version on delete. */
@RunWith(RobolectricTestRunner::class)
class SocialRulesTest {
    /**
     * The seeded message means the chat opened in the first test already holds one message, so a
     * successful send brings the count to two.
     */
    @get:Rule(order = 0) val portal = PortalRule {
        signedInDevice(1001)
        area<SocialArea>().messages += Message(1, 1002, 1001, "收到样品了吗？", "2025-04-01 09:00")
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so every read reaches the portal's current area rather than one captured
     * when the test was built.
     */
    private val social get() = portal.portal.area<SocialArea>()
    /**
     * Matches a clickable node with this text. sendable adds isEnabled to it, while clicks use
     * this matcher alone.
     */
    private val send = hasText("发送") and hasClickAction()

    /**
     * This is true when at least one matching send node is enabled, which lets a test check that
     * input is refused without clicking.
     */
    private fun sendable() = compose.onAllNodes(send and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun messagesTakeOneTo4000CharactersAndFeedbackFiveTo2000() {
        openCentre(compose)
        compose.menu("member_menu_message")
        compose.rowButton(1002, "查看主页")
        compose.waitForText("收到样品了吗？")
        // With input that is only spaces, send stays disabled, so text that is blank after
        // trimming counts as empty.
        compose.field("内容").performTextReplacement("   ")
        assertTrue(!sendable())
        // The text is 4001 characters. The send still goes through, and the stored body is checked
        // to be exactly 4000 long.
        compose.field("内容").performTextReplacement("样".repeat(4001))
        compose.onNode(send).performClick()
        // A confirmation step sits between pressing send and the request.
        compose.onNodeWithTag("member_confirm").performClick()
        // This waits until the portal holds the seeded message plus this one.
        waitFor { social.messages.size == 2 }
        assertEquals(4000, social.messages.last().body.length)
        compose.waitForText("刷新")
        compose.onNodeWithTag("member_back").performClick()
        compose.waitForTag("member_row_1002")
        compose.onNodeWithTag("member_back").performClick()
        compose.menu("member_menu_all")
        compose.allServices("member_all_workspace_suggestion")
        // Trimmed, this is three characters, below the five the feedback form needs, so send stays
        // disabled.
        compose.field("内容").performTextReplacement(" 太慢了 ")
        assertTrue(!sendable())
        // This is exactly five characters, the lower bound, so send becomes enabled. waitFor polls
        // until it does.
        compose.field("内容").performTextReplacement("加载太慢了")
        waitFor { sendable() }
    }

    @Test
    fun blockedMembersCannotBeWritten() {
        // The pair puts 1002 first and 1001 second. That matches the order in which a block made
        // from this device is stored later in this test, so the send below is refused.
        social.blocks += 1002 to 1001
        openCentre(compose)
        compose.menu("member_menu_message")
        compose.rowButton(1002, "查看主页")
        compose.field("内容").performTextReplacement("还在吗？")
        compose.onNode(send).performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("当前账号没有此操作权限")
        compose.onNodeWithTag("member_back").performClick()
        // After a refused send, going back needs a confirmation before the member row shows again.
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForTag("member_row_1002")
        compose.onNodeWithTag("member_back").performClick()
        compose.menu("member_menu_friend")
        compose.chip("找会员")
        compose.rowButton(1003, "屏蔽")
        compose.onNodeWithTag("member_confirm").performClick()
        // Blocking from the member search list stores the pair with 1001 first.
        waitFor { 1001 to 1003 in social.blocks }
        compose.chip("已屏蔽")
        compose.rowButton(1003, "解除屏蔽")
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("已取消拉黑")
        // Only the seeded block remains, so unblocking removed exactly the pair it made and left
        // the other member's block in place.
        assertEquals(setOf(1002 to 1001), social.blocks)
    }

    @Test
    fun aMessageNoticeOpensItsChatAndOneWithoutTargetOpensNothing() {
        // This notice carries a messages path as its target, so it has somewhere to open.
        social.notices += Notice(8001, 1001, "Anna Berg 给你发来私信", "收到样品了吗？", "/messages/?with=1002", "2025-04-01 09:00")
        // This notice has an empty target.
        social.notices += Notice(8002, 1001, "王芳 请求加你为好友", "", "", "2025-04-01 08:00")
        openCentre(compose)
        compose.menu("member_menu_all")
        compose.allServices("member_all_workspace_notifications")
        compose.waitForTag("member_row_8002")
        // A notice without a target gets no open control at all; its row is still shown.
        assertEquals(0, compose.onAllNodes(hasTestTag("member_notice_open_8002")).fetchSemanticsNodes().size)
        compose.enabled("member_notice_open_8001")
        // Opening the targeted notice shows the chat with the seeded message and its mark-read
        // control.
        compose.onNodeWithTag("member_notice_open_8001").performClick()
        compose.waitForText("收到样品了吗？")
        compose.waitForTag("chat_mark_read")
    }

    @Test
    fun aDraftChangedElsewhereIsNotDeleted() {
        // The draft starts at version 2. The list screen reads it at that version.
        val draft = NewsDraft(5101, 1001, 2, "春季防疫要点", "春季是疫病高发期，应做好消毒。", "industry")
        portal.portal.area<WorkspaceArea>().drafts += draft
        openCentre(compose)
        compose.menu("member_menu_draft")
        compose.waitForTag("member_row_5101")
        // The draft is bumped to 3 after the list has shown it, so the delete carries an outdated
        // version and the portal refuses it.
        draft.version = 3
        compose.rowButton(5101, "删除")
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("草稿版本已变化，请重新读取")
        // Refreshing rereads the draft at version 3, so the second delete is accepted and the list
        // in the portal ends up empty.
        compose.onNodeWithText("刷新").performClick()
        compose.rowButton(5101, "删除")
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("草稿已删除")
        assertEquals(0, portal.portal.area<WorkspaceArea>().drafts.size)
    }
}
