/*
 * Robolectric tests run signed in as member 1001 against the portal from PortalRule. They drive
 * the community tab, the post composer and the profile page, then check the portal's community and
 * member areas. Each click first waits for CommunityModel.actionBusy to clear, so actions never
 * overlap. Tests cover post and comment actions with link copying, following an author, rejecting
 * a duplicate comment, an image post from the system picker, and a profile short update.
 */
package com.dorvaren.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.content.Context
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.CommunityArea
import com.dorvaren.stub.MEDIA_HOST
import com.dorvaren.stub.MemberArea
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Acting on posts and writing one through the community tab, and a short update from the profile page, signed in as 李伟 (1001), against the stand-in portal. */
@RunWith(RobolectricTestRunner::class)
class CommunityMemberTest {
    /**
     * The rule's setup signs the device in as member 1001 before the activity starts.
     */
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    private val model get() = ViewModelProvider(compose.activity)[CommunityModel::class.java]
    private val community get() = portal.portal.area<CommunityArea>()
    /**
     * Looked up again on each access, so the assertions see post 301's current likers.
     */
    private val post get() = community.posts.first { it.id == 301L }

    /**
     * performScrollToNode throws when nothing matches, so runCatching turns the check into a yes
     * or no that waitFor can poll.
     */
    private fun has(list: String, text: String) = runCatching { compose.onNodeWithTag(list).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    private fun click(list: String, tag: String) {
        waitFor { !model.actionBusy }
        // Off-screen lazy items are not in the semantics tree, so the list is scrolled to the tag
        // before clicking.
        compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    private fun openPost() {
        waitFor { app.sessionReady && app.account.signedIn }
        compose.onNodeWithTag("nav_tab_3").performClick()
        waitFor { has("community_feed", "母猪产后不食怎么处理？") }
        click("community_feed", "community_post_301")
        waitFor { has("community_detail_list", "先量体温") }
    }

    private fun write(panel: String, text: String) {
        // An empty panel tag writes into a composer that is already open; otherwise the tagged
        // action opens it first.
        if (panel.isNotEmpty()) click("community_detail_list", panel)
        compose.onNodeWithTag("community_composer").performTextInput(text)
        compose.onNodeWithTag("community_submit").performClick()
    }

    @Test
    fun likesCommentsRepliesReportsAndCopiesTheLink() {
        openPost()
        click("community_detail_list", "community_like_301")
        waitFor { 1001 in post.likers && has("community_detail_list", "13") }
        write("community_comment", "同意，先补液再观察采食")
        waitFor { has("community_detail_list", "同意，先补液再观察采食") }
        write("community_reply_401", "我们场也是子宫炎")
        waitFor { community.comments.any { it.body == "我们场也是子宫炎" } }
        // A reply to comment 401 must be stored with 401 as both parent and root, at depth 2.
        assertEquals(listOf(401L, 401L, 2L), community.comments.last().let { listOf(it.parent, it.root, it.depth.toLong()) })
        click("community_detail_list", "community_comment_like_401")
        waitFor { 1001 in community.comments.first { it.id == 401L }.likers }
        write("community_report", "内容涉嫌虚假宣传，请核实处理")
        waitFor { community.reports.singleOrNull()?.third == "内容涉嫌虚假宣传，请核实处理" }
        click("community_detail_list", "community_share")
        compose.onNodeWithTag("community_copy_link").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://portal.example/zh/community/posts/301/", clipboard.primaryClip?.getItemAt(0)?.text)
    }

    @Test
    fun followsAndUnfollowsAPostsAuthor() {
        openPost()
        compose.onNodeWithTag("community_back").performClick()
        click("community_feed", "community_follow_301")
        // Following author 1002 records the pair in MemberArea and relabels the button.
        waitFor { (1001 to 1002L) in portal.portal.area<MemberArea>().follows && has("community_feed", "已关注") }
        compose.onNodeWithTag("community_tab_following").performClick()
        // On the following tab, a post by the followed author must appear and an unrelated post
        // must be absent.
        waitFor { has("community_feed", "分享一下我们场的生物安全流程") && !has("community_feed", "本周东北玉米收购价小幅上涨") }
        click("community_feed", "community_follow_301")
        // Unfollowing empties the follows and removes that author's post from the following tab.
        waitFor { portal.portal.area<MemberArea>().follows.isEmpty() && !has("community_feed", "母猪产后不食怎么处理？") }
    }

    @Test
    fun theSameCommentIsNotSubmittedTwice() {
        openPost()
        write("community_comment", "请问用的什么药")
        // The first copy must be stored once, shown, and no longer busy before the same text is
        // sent again.
        waitFor { community.comments.count { it.body == "请问用的什么药" } == 1 && !model.actionBusy && has("community_detail_list", "请问用的什么药") }
        write("community_comment", "请问用的什么药")
        waitFor { model.notice.contains("相同内容已提交") }
        // The duplicate notice must appear, and the portal must still hold exactly one copy.
        assertEquals(1, community.comments.count { it.body == "请问用的什么药" })
    }

    @Test
    fun writesAForumPostWithAnImageThatTheFeedThenShows() {
        openPost()
        compose.onNodeWithTag("community_back").performClick()
        compose.onNodeWithTag("community_create").performClick()
        waitFor { compose.onAllNodesWithTag("discussion_title").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("discussion_title").performTextInput("夏季猪舍降温的三个办法")
        compose.onNodeWithTag("discussion_body").performTextInput("湿帘、喷雾和加大通风量三管齐下，猪群采食量明显回升，热应激也少了很多。")
        compose.onNodeWithText("杂谈").performClick()
        compose.onNodeWithText("养猪圈").performClick()
        // The image comes back from the system picker as a content URI.
        val image = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Registering a stream supplier for this URI lets the content resolver serve the generated
        // PNG when the app opens it.
        val uri = Uri.parse("content://com.example.photos/summer.png")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(image) }
        compose.onNodeWithText("添加图片").performScrollTo().performClick()
        // Robolectric records the picker launch instead of running it; the test answers with
        // RESULT_OK and the URI as data.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Submission waits until the portal draft holds the uploaded bytes and DiscussionModel is
        // idle.
        waitFor { community.drafts.values.singleOrNull()?.media?.singleOrNull()?.data != null && !ViewModelProvider(compose.activity)[DiscussionModel::class.java].busy }
        compose.onNodeWithTag("discussion_submit").performScrollTo().performClick()
        compose.onNodeWithText("确认发布").performClick()
        waitFor { compose.onAllNodesWithTag("discussion_view_result").fetchSemanticsNodes().isNotEmpty() }
        val created = community.posts.last()
        // The chosen category is stored as "pigs", and the media URL must start on MEDIA_HOST;
        // only the part before /swy/ is compared.
        assertEquals(listOf("夏季猪舍降温的三个办法", "pigs", "https://$MEDIA_HOST"), listOf(created.title, created.category, created.media.single().substringBefore("/swy/")))
        // The stored bytes must equal the generated PNG exactly.
        assertArrayEquals(image, community.drafts.values.single().media.single().data)
        // The result opens as the new post; back on the community tab the feed shows it.
        compose.onNodeWithTag("discussion_view_result").performScrollTo().performClick()
        waitFor { has("community_detail_list", "湿帘、喷雾和加大通风量") }
        compose.onNodeWithTag("nav_tab_3").performClick()
        click("community_feed", "community_refresh")
        waitFor { has("community_feed", "夏季猪舍降温的三个办法") }
    }

    @Test
    fun postsAShortUpdateFromTheProfilePage() {
        openCentre(compose)
        compose.menu("member_menu_profile")
        waitFor { compose.onAllNodesWithTag("short_update_body").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("short_update_body").performTextInput("今天场里第一批仔猪断奶，成活率九成五。")
        compose.onNodeWithTag("short_update_publish").performScrollTo().performClick()
        compose.onNodeWithText("确认发布").performClick()
        waitFor { compose.onAllNodesWithTag("short_update_result").fetchSemanticsNodes().isNotEmpty() }
        val draft = community.drafts.values.single()
        // The short update is stored as a draft with format "short", and the post it produced
        // carries the typed text as its body.
        assertEquals(listOf("short", "今天场里第一批仔猪断奶，成活率九成五。"), listOf(draft.format, community.posts.single { it.id == draft.postId }.body))
        // The profile's timeline is read again and shows it.
        waitFor { has("personal_home", "今天场里第一批仔猪断奶") }
    }
}
