/*
 * Opens supply offer 811 as a guest from the fourth sourcing channel and waits for its quantity
 * field and its text. It then follows the link to the publishing company and expects the same
 * company description that CompanyPageTest and ProductDetailTest wait for.
 */
package com.dorvaren.android.sourcing

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorvaren.android.MainActivity
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A supply offer opens with its fields and text, and leads on to the publishing company. */
@RunWith(RobolectricTestRunner::class)
class TradeDetailTest {
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun openASupplyOfferAndItsCompany() {
        compose.onNodeWithTag("nav_tab_2").performClick()
        compose.onNodeWithTag("sourcing_tab_4").performClick()
        // The channel counts as loaded once another offer's title shows, so 811 is clicked only
        // after that.
        waitFor { shown("供应长白种母猪") }
        compose.onNodeWithTag("sourcing_item_supply:811").performClick()
        waitFor { shown("数量：每月三千吨") && shown("华东地区可送货到场。") }
        compose.onNodeWithText("查看发布企业及公开联系方式").performClick()
        waitFor { shown("专注猪禽配合饲料与预混料的生产企业。") }
    }
}
