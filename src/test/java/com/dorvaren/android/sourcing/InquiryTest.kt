/*
 * Sends an inquiry without a session. From the fourth sourcing tab it opens supply offer 811 and
 * its inquiry form, then fills in name, email and question. It ticks the form's toggleable
 * control, submits and confirms. Once the receipt text appears, the portal must hold exactly one
 * inquiry with type supply, target 811, company 56 and the typed name and email.
 */
package com.dorvaren.android.sourcing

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
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.SourcingArea
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A guest sends an inquiry about a supply offer, with contact details and consent, and gets the receipt. */
@RunWith(RobolectricTestRunner::class)
class InquiryTest {
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aGuestSendsAnInquiryAboutASupplyOffer() {
        compose.onNodeWithTag("nav_tab_2").performClick()
        compose.onNodeWithTag("sourcing_tab_4").performClick()
        waitFor { shown("供应育肥猪配合饲料") }
        compose.onNodeWithTag("sourcing_item_supply:811").performClick()
        waitFor { shown("向此企业询盘") }
        compose.onNodeWithText("向此企业询盘").performClick()
        waitFor { compose.onAllNodes(hasTestTag("inquiry_email")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("inquiry_name").performTextInput("王先生")
        compose.onNodeWithTag("inquiry_email").performTextInput("wang@example.com")
        compose.onNodeWithTag("inquiry_body").performTextInput("请问每月三千吨育肥猪料的报价和最早的交货时间？")
        // The form is the scrollable node that contains the question field. Scrolling it brings
        // the toggle and the submit button into view when they lie off screen.
        val form = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasTestTag("inquiry_body")))
        form.performScrollToNode(isToggleable())
        // onNode needs exactly one toggleable node, so this step holds only while the form shows a
        // single toggle.
        compose.onNode(isToggleable()).performClick()
        form.performScrollToNode(hasText("提交询盘"))
        compose.onNodeWithText("提交询盘").performClick()
        compose.onNodeWithText("确认").performClick()
        waitFor { shown("询盘已提交") }
        val inquiry = portal.portal.area<SourcingArea>().inquiries.single()
        // Target and company are compared as strings, so their numeric types do not matter to the
        // check.
        assertEquals(listOf("supply", "811", "56", "王先生", "wang@example.com"), listOf(inquiry.type, "${inquiry.target}", "${inquiry.company}", inquiry.name, inquiry.email))
    }
}
