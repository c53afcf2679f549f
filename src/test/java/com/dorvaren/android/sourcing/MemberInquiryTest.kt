/*
 * Stores a session for member 1002 before launch, then opens product 701 from the default sourcing
 * channel and its inquiry form, typing only the question. The submit button must stay disabled
 * until the first toggleable control is ticked, and then become enabled. After submitting and
 * confirming, the receipt appears and the portal must hold exactly one inquiry, of type cp_product
 * for target 701.
 */
package com.dorvaren.android.sourcing

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dorvaren.android.MainActivity
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.SourcingArea
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed in, a member's inquiry about a product is sent only once consent is given. */
@RunWith(RobolectricTestRunner::class)
class MemberInquiryTest {
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1002) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * useUnmergedTree is true, so tags on nodes merged into a parent, such as a button's content,
     * are still found.
     */
    private fun tagged(tag: String) = compose.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aMemberInquiresAboutAProductOnceConsentIsGiven() {
        compose.onNodeWithTag("nav_tab_2").performClick()
        // No sourcing tab is clicked, so product 701 must be listed on the channel shown first.
        waitFor { compose.onAllNodesWithText("育肥猪配合饲料").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("sourcing_item_product:701").performClick()
        waitFor { tagged("product_inquiry") }
        compose.onNodeWithTag("product_inquiry").performClick()
        waitFor { tagged("inquiry_body") }
        compose.onNodeWithTag("inquiry_body").performTextInput("请问育肥猪配合饲料每吨的价格和最小起订量是多少？")
        val form = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasTestTag("inquiry_body")))
        form.performScrollToNode(hasText("提交询盘"))
        // Submit must be disabled here even with a question typed, since the toggle has not been
        // ticked yet.
        compose.onNodeWithText("提交询盘").assertIsNotEnabled()
        form.performScrollToNode(isToggleable())
        compose.onAllNodes(isToggleable())[0].performClick()
        form.performScrollToNode(hasText("提交询盘"))
        compose.onNodeWithText("提交询盘").assertIsEnabled().performClick()
        compose.onNodeWithText("确认").performClick()
        waitFor { tagged("inquiry_receipt") }
        // single() fails on zero or several stored inquiries, so a double submission would also
        // fail the test.
        val inquiry = portal.portal.area<SourcingArea>().inquiries.single()
        assertEquals("cp_product" to 701L, inquiry.type to inquiry.target)
    }
}
