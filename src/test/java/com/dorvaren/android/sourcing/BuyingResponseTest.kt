/*
 * Drives MainActivity through the sourcing section with a session already stored. It opens buying
 * request 801 from the third sourcing tab, opens the request's response form and types a
 * 28-character message in two steps. After the first 19 characters the submit button must be
 * disabled; after the rest the message is submitted and confirmed. The test then reads the
 * portal's stored responses and requires exactly one, for request 801 with the whole message.
 */
package com.dorvaren.android.sourcing

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/** A reviewed supplier answers another company's buying request, with at least 20 characters. */
@RunWith(RobolectricTestRunner::class)
class BuyingResponseTest {
    /**
     * Order 0 makes PortalRule's before() run ahead of the activity rule. The portal is then up,
     * the server setting is set and signedInDevice(1001) has written the session cookie before
     * MainActivity starts.
     */
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aSupplierRespondsToABuyingRequest() {
        compose.onNodeWithTag("nav_tab_2").performClick()
        compose.onNodeWithTag("sourcing_tab_3").performClick()
        waitFor { shown("求购豆粕两千吨") }
        compose.onNodeWithTag("sourcing_item_rfq:801").performClick()
        waitFor { shown("核对供应商资格并回复采购需求") }
        compose.onNodeWithText("核对供应商资格并回复采购需求").performClick()
        waitFor { compose.onAllNodesWithTag("buying_response_message").fetchSemanticsNodes().isNotEmpty() }
        val message = "我们可供应蛋白四十六的巴西豆粕两千吨，四月鹿特丹港交货。"
        compose.onNodeWithTag("buying_response_message").performTextInput(message.take(19))
        compose.onNodeWithTag("buying_response_submit").assertIsNotEnabled()
        compose.onNodeWithTag("buying_response_message").performTextInput(message.drop(19))
        compose.onNodeWithTag("buying_response_submit").performClick()
        compose.onNodeWithText("确认").performClick()
        // The response reaches the portal asynchronously, so the test waits for it to be stored
        // before comparing.
        waitFor { portal.portal.area<SourcingArea>().responses.isNotEmpty() }
        assertEquals(listOf(801L to message), portal.portal.area<SourcingArea>().responses.map { it.request to it.message })
    }
}
