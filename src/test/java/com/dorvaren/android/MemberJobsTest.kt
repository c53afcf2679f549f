/*
 * Drives the member centre and workspace screens of tab 4 as account 1001. After each job it
 * checks the portal's members list, MemberArea or WorkspaceArea: a profile edit, an avatar upload,
 * a verification request, a news draft and its publishing, and a product's creation, edit and
 * publishing. Before the activity starts, the portal rule seeds a news event, a saved article and
 * follow pairs. The top-level helpers are internal for use by other tests. The waitFor lookups
 * wait until a node exists before returning it, and scrollToTag retries in the lazy centre.
 * pickFile answers the activity's picker through Robolectric with bytes behind a registered
 * content URI.
 */
package com.dorvaren.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.HomeArea
import com.dorvaren.stub.MemberArea
import com.dorvaren.stub.WorkspaceArea
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The member centre and workspace, done through the screens of tab 4 against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MemberJobsTest {
    @get:Rule(order = 0) val portal = PortalRule {
        signedInDevice(1001)
        // A news event on item 102 for account 1001, which the centre lists as member_content_102.
        area<HomeArea>().events += Triple(1001, "news", 102L)
        area<MemberArea>().saved[1001] = mutableSetOf("https://portal.example/zh/articles/103/")
        // Pairs read follower to followed: 1001 follows two accounts and one account follows 1001,
        // which gives the counts 2 and 1 asserted below.
        area<MemberArea>().follows += setOf(1001 to 1002L, 1001 to 1003L, 1002 to 1001L)
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val workspace get() = portal.portal.area<WorkspaceArea>()

    @Test
    fun memberCentreShowsIdentityAndArticleTabs() {
        openCentre(compose)
        // The header shows the member's name and follow counts from the portal's summary.
        compose.onNodeWithTag("member_identity", true).assertTextEquals("李伟")
        compose.onNodeWithTag("member_stat_following").assertTextContains("2")
        compose.onNodeWithTag("member_stat_followers").assertTextContains("1")
        compose.scrollToTag("member_content_102")
        compose.onNodeWithTag("member_tab_favorite").performClick()
        // The favourite tab lists the saved article 103.
        compose.scrollToTag("member_content_103")
    }

    @Test
    fun editProfileSavesThroughTheForm() {
        openCentre(compose)
        compose.menu("member_menu_edit")
        compose.waitForTag("profile_name").performTextReplacement("李伟强")
        compose.onNodeWithTag("profile_occupation").performTextReplacement("饲料厂厂长")
        compose.onNodeWithTag("profile_save").performScrollTo().performClick()
        compose.waitForText("个人资料已保存")
        // The new name lands in the portal's member record and the occupation in the workspace
        // profile.
        assertEquals("李伟强", portal.portal.members.first { it.id == 1001 }.name)
        assertEquals("饲料厂厂长", workspace.profiles.getValue(1001)["occupation"])
    }

    @Test
    fun uploadAnAvatar() {
        openCentre(compose)
        compose.menu("member_menu_profile")
        compose.waitForText("头像封面").performClick()
        pickFile(compose, png())
        // Picking only validates the file on the device; the upload is a separate tap.
        compose.waitForText("文件已校验，尚未上传")
        compose.onNodeWithTag("member_upload").performScrollTo().performClick()
        compose.waitForText("文件已上传")
        // Exactly one profile file for 1001, with the role avatar.
        assertEquals(listOf("avatar"), workspace.files.filter { it.owner == 1001 && it.kind == "profile" }.map { it.role })
    }

    @Test
    fun applyForVerification() {
        // Removes any seeded verification so the form starts with no existing request.
        workspace.verifications.remove(1001)
        openCentre(compose)
        compose.menu("member_menu_verify")
        compose.field("认证名称").performTextReplacement("执业兽医师资格")
        compose.field("发证机构").performTextReplacement("农业农村部")
        compose.field("可核验链接").performTextReplacement("https://vets.example.org/cert/88")
        compose.onNodeWithText("提交认证").performScrollTo().performClick()
        compose.waitForText("等待人工审核")
        assertEquals("执业兽医师资格" to "pending", workspace.verifications.getValue(1001).let { it.title to it.status })
    }

    @Test
    fun saveANewsDraftThenPublishIt() {
        openCentre(compose)
        compose.menu("member_menu_publish")
        compose.onNodeWithTag("member_publish_news").performClick()
        compose.waitForTag("editor_title").performTextReplacement("夏季猪舍通风要点")
        compose.onNodeWithTag("editor_body").performTextReplacement("高温季节应加大通风量，同时注意夜间温差，避免仔猪受凉。")
        compose.onNodeWithTag("news_save_draft").performScrollTo().performClick()
        compose.waitForText("草稿已保存到账号，尚未提交审核")
        // The first save of a draft stores version 1.
        assertEquals(1L, workspace.drafts.single().version)
        compose.onNodeWithTag("member_publish").performScrollTo().performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("已公开发布")
        assertEquals("夏季猪舍通风要点" to "published", workspace.submissions.single().let { it.fields["title"] to it.status })
    }

    @Test
    fun createEditAndPublishAProduct() {
        openCentre(compose)
        compose.menu("member_menu_product")
        // 新建 while another product is open opens the new one.
        compose.waitForText("蛋鸡百分之四预混料").performClick()
        compose.waitForText("#902 ·")
        compose.onNodeWithText("新建").performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        // Confirming 新建 creates a record at once, taking the product count to 4.
        waitFor { workspace.products.size == 4 }
        compose.waitForText("#${workspace.products.last().id} ·")
        compose.waitForTag("editor_product_name").performTextReplacement("仔猪教槽料")
        compose.onNodeWithTag("product_save").performScrollTo().performClick()
        compose.waitForText("状态已从服务端重新读取")
        val product = workspace.products.last()
        // Saving raises the new product's version from 1 to 2.
        assertEquals("仔猪教槽料" to 2L, product.fields["product_name"] to product.version)
        compose.onNodeWithTag("product_publish").performScrollTo().performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        // product is the object held by the portal, so its status is polled until publishing
        // reaches it.
        waitFor { product.status == "published" }
    }

    /**
     * Encodes an 8×8 RGB image as PNG with ImageIO, giving real image bytes for the picker's
     * check.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
}

/** Opens tab 4 and waits for the member centre. */
internal fun openCentre(compose: AndroidComposeTestRule<*, *>, identity: String = "李伟") {
    // Waits for the nav tab first, since it may not be composed when the test starts.
    compose.waitForTag("nav_tab_4").performClick()
    // The default identity is account 1001's name; it is matched in the unmerged tree once the
    // summary has loaded.
    waitFor { compose.onAllNodes(hasTestTag("member_identity") and hasText(identity), true).fetchSemanticsNodes().isNotEmpty() }
}

/** Taps an entry of the member centre's service grids, scrolling to it first. */
internal fun AndroidComposeTestRule<*, *>.menu(tag: String) = scrollToTag(tag).performClick()

/** Scrolls the member centre until the node tagged [tag] shows, waiting for it to load. */
internal fun AndroidComposeTestRule<*, *>.scrollToTag(tag: String): SemanticsNodeInteraction {
    // The scroll throws until the target row exists, so it is retried until the centre has loaded
    // it.
    waitFor { runCatching { onNodeWithTag("member_center").performScrollToNode(hasTestTag(tag)) }.isSuccess }
    return onNodeWithTag(tag, true)
}

/** The workspace text field labelled [label]. */
internal fun AndroidComposeTestRule<*, *>.field(label: String): SemanticsNodeInteraction {
    // Both conditions are needed, because the label text alone can also match non-editable text.
    waitFor { onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    return onNode(hasText(label) and hasSetTextAction())
}

/** Answers the workspace's file picker with [bytes] as the chosen document. */
internal fun pickFile(compose: AndroidComposeTestRule<*, *>, bytes: ByteArray) {
    // The pick button may be disabled at first, so the wait needs it enabled.
    waitFor { compose.onAllNodes(hasTestTag("member_choose_file") and isEnabled(), true).fetchSemanticsNodes().isNotEmpty() }
    compose.onNodeWithTag("member_choose_file").performScrollTo().performClick()
    // Idling first lets the click's picker launch be recorded before it is read.
    compose.waitForIdle()
    val activity: Activity = compose.activity
    val uri = Uri.parse("content://com.dorvaren.test/picked/${bytes.size}")
    // Registering the content URI makes the resolver return these bytes when the app opens it.
    shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Waits for the tag in the unmerged tree, then returns a lookup in that same tree.
 */
internal fun AndroidComposeTestRule<*, *>.waitForTag(tag: String): SemanticsNodeInteraction {
    waitFor { onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithTag(tag, true)
}

/**
 * Matches by substring; any action on the returned node fails if more than one node matches.
 */
internal fun AndroidComposeTestRule<*, *>.waitForText(text: String): SemanticsNodeInteraction {
    waitFor { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onNode(hasText(text, substring = true))
}
