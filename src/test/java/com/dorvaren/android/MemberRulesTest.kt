/*
 * Drives the member centre of MainActivity through Compose test nodes, and reads and edits the
 * workspace area that PortalRule serves, so each test checks both the screen and what the portal
 * kept. In the signed-in class, the first rule signs in member 1001's device before the activity
 * rule launches the app. The signed-out class starts from a bare PortalRule. The draft and product
 * tests bump a version on the portal side between the editor's load and its save to force a
 * conflict. The upload tests read the workspace's file list after each pick.
 */
package com.dorvaren.android

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.stub.MemberFile
import com.dorvaren.stub.WorkspaceArea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the member workspace rests on: upload checks, draft and product versions, the profile save receipt. */
@RunWith(RobolectricTestRunner::class)
class MemberRulesTest {
    /**
     * Order 0 runs before the activity rule, so the portal already knows member 1001's device when
     * MainActivity starts.
     */
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so each use reads the area of the portal that the current rule holds.
     */
    private val workspace get() = portal.portal.area<WorkspaceArea>()

    @Test
    fun uploadsAreCheckedByTypeAndSize() {
        openCentre(compose)
        compose.menu("member_menu_all")
        compose.onNodeWithTag("member_all_workspace_files").performClick()
        // A PDF is not an avatar.
        pickFile(compose, PDF + ByteArray(100))
        compose.waitForText("读取失败")
        // No upload button appears, so the refused file never reaches the workspace.
        assertEquals(0, compose.onAllNodesWithTagCount("member_upload"))
        // A qualification may be a PDF, up to 10 MiB.
        compose.onNodeWithTag("member_back").performClick()
        compose.waitForTag("member_center")
        compose.menu("member_menu_files")
        compose.waitForText("私有资质文件").performClick()
        // The header's 9 bytes plus 10 shl 20 = 10,485,760 zero bytes come to 10,485,769, just
        // over the 10 MiB limit, so this pick fails.
        pickFile(compose, PDF + ByteArray(10 shl 20))
        compose.waitForText("读取失败")
        // With 1000 bytes the file is within the limit and only passes the check; nothing is sent
        // until member_upload is tapped.
        pickFile(compose, PDF + ByteArray(1000))
        compose.waitForText("文件已校验，尚未上传")
        compose.onNodeWithTag("member_upload").performScrollTo().performClick()
        compose.waitForText("文件已上传")
        // Only the accepted PDF is stored, with the role and MIME type of the qualification slot.
        assertEquals(listOf("qualification" to "application/pdf"), workspace.files.map { it.role to it.mime })
    }

    @Test
    fun aCompanyFileIsRemovedFromTheDraftItIsBoundTo() {
        // Seeds one file owned by member 1001 before launch, so the files page lists it with a
        // remove button.
        workspace.files += MemberFile(1, 1001, "company", 56, "qualification", "application/pdf", PDF)
        openCentre(compose)
        compose.menu("member_menu_files")
        compose.waitForText("移除").performScrollTo().performClick()
        compose.onNodeWithTag("member_confirm").performClick()
        compose.waitForText("文件已移除")
        assertTrue(workspace.files.isEmpty())
    }

    @Test
    fun aNewsDraftChangedElsewhereIsNotOverwritten() {
        openCentre(compose)
        compose.menu("member_menu_publish")
        compose.onNodeWithTag("member_publish_news").performClick()
        compose.waitForTag("editor_title").performTextReplacement("春季防疫")
        compose.onNodeWithTag("news_save_draft").performScrollTo().performClick()
        // The first save creates the draft; the later assertion of version 2 after one bump
        // implies it starts at version 1.
        compose.waitForText("草稿已保存到账号")
        // Another device saves the same draft.
        workspace.drafts.single().apply { version += 1; title = "春季防疫（修订）" }
        compose.onNodeWithTag("editor_title").performTextReplacement("春季防疫要点")
        compose.onNodeWithTag("news_save_draft").performScrollTo().performClick()
        compose.waitForText("操作结果未确认")
        // The portal keeps the other device's title and version 2, and the app's edit did not
        // replace them.
        assertEquals("春季防疫（修订）" to 2L, workspace.drafts.single().let { it.title to it.version })
    }

    @Test
    fun aProductSavedElsewhereIsNotOverwritten() {
        openCentre(compose)
        compose.menu("member_menu_product")
        compose.waitForText("蛋鸡百分之四预混料").performClick()
        compose.waitForTag("editor_brand_name").performTextReplacement("青禾牧业")
        // Bumping product 902's version after the editor has loaded makes the save below stale.
        workspace.products.first { it.id == 902L }.version += 1
        compose.onNodeWithTag("product_save").performScrollTo().performClick()
        compose.waitForText("操作结果未确认")
        // The brand field keeps its portal value, so the edited brand name was not written.
        assertEquals("青禾", workspace.products.first { it.id == 902L }.fields["brand_name"])
    }

    @Test
    fun aProfileTheServerRefusesKeepsTheEdits() {
        openCentre(compose)
        compose.menu("member_menu_edit")
        compose.waitForTag("profile_phone").performTextReplacement("call me")
        compose.onNodeWithTag("profile_save").performScrollTo().performClick()
        compose.waitForText("操作结果未确认")
        // After the refusal the field still holds the typed text, so nothing the user entered is
        // lost.
        compose.onNodeWithTag("profile_phone").assert(hasText("call me"))
    }

    /**
     * Counts matching nodes without failing when there are none, unlike onNodeWithTag.
     */
    private fun AndroidComposeTestRule<*, *>.onAllNodesWithTagCount(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().size

    private companion object {
        /**
         * This is the 9-byte PDF header, and the tests append zero bytes to reach the sizes they
         * need.
         */
        val PDF = "%PDF-1.4\n".toByteArray()
    }
}

/** Signed out, the workspace routes of the member centre ask to sign in. */
@RunWith(RobolectricTestRunner::class)
class MemberSignedOutTest {
    /**
     * With no signed-in device, the app starts without a session.
     */
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun workspaceRoutesAskToSignIn() {
        openCentre(compose, "登录 / 注册")
        compose.menu("member_menu_edit")
        // Choosing a workspace entry lands on the sign-in form instead of the profile editor.
        compose.waitForTag("account_login").assertIsDisplayed()
        compose.onNodeWithText("登录 / 注册").assertIsDisplayed()
    }
}
