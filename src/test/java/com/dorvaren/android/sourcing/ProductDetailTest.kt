/*
 * Opens product 701 as a guest from the default sourcing channel and checks its code and company
 * name. It scrolls the detail to two texts further down, opens one specification's page by its
 * text and sees that specification's own code. It then goes back, opens the contact page and sees
 * a phone number, goes back again and follows the company link to the company's description.
 */
package com.dorvaren.android.sourcing

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.dorvaren.android.MainActivity
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A product card opens the product with its specifications, media, company, the company's contact page, the company link and a specification's own page. */
@RunWith(RobolectricTestRunner::class)
class ProductDetailTest {
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun openAProductAndOneOfItsSpecifications() {
        compose.onNodeWithTag("nav_tab_2").performClick()
        waitFor { shown("育肥猪配合饲料") }
        compose.onNodeWithTag("sourcing_item_product:701").performClick()
        waitFor { shown("QH-F301") && shown("示例企业") }
        compose.onNodeWithTag("product_detail").performScrollToNode(hasText("产品说明书"))
        compose.onNodeWithTag("product_detail").performScrollToNode(hasText("散装罐车"))
        compose.onNodeWithText("二十五公斤袋装").performClick()
        waitFor { shown("QH-F301-25") }
        // sourcing_back must return to the product detail each time, since the next steps use the
        // detail's own tags.
        compose.onNodeWithTag("sourcing_back").performClick()
        waitFor { shown("QH-F301") }
        compose.onNodeWithTag("product_contact").performClick()
        waitFor { shown("+86 536 555 0101") }
        compose.onNodeWithTag("sourcing_back").performClick()
        // The company link is waited for by its tag, because onNodeWithTag would fail while the
        // detail is not yet shown again.
        waitFor { compose.onAllNodes(hasTestTag("product_company")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("product_company").performClick()
        waitFor { shown("专注猪禽配合饲料与预混料的生产企业。") }
    }
}
