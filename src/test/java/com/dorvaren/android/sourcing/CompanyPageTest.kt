/*
 * Browses supplier company 56 as a guest, reached from the first sourcing tab, and moves through
 * the page's menu. It covers the main page with its description and a news headline further down,
 * the about page, the inquiry page, the news list and the catalogue. On the news list, the first
 * page must hold one headline but not a second, which appears only after the load-more button. A
 * keyword search then leaves only the matching headline. The catalogue first counts 4 products;
 * filtered to category 12 it counts 2, with one product kept and another gone.
 */
package com.dorvaren.android.sourcing

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dorvaren.android.MainActivity
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A supplier's company page, its about and inquiry pages, its news with more pages and a search, and its catalogue filtered by category. */
@RunWith(RobolectricTestRunner::class)
class CompanyPageTest {
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun browseACompanysNewsAndFilterItsCatalogue() {
        compose.onNodeWithTag("nav_tab_2").performClick()
        compose.onNodeWithTag("sourcing_tab_1").performClick()
        waitFor { shown("草原种猪") }
        compose.onNodeWithTag("sourcing_item_company:56").performClick()
        waitFor { shown("专注猪禽配合饲料与预混料的生产企业。") }
        // performScrollToNode fails when no descendant matches, so this scroll also checks that
        // the headline is on the page even when it starts off screen.
        compose.onNodeWithTag("company_page").performScrollToNode(hasText("示例企业第三条生产线投产"))
        compose.onNodeWithTag("company_menu").performClick()
        // [0] takes the first match, because onNodeWithTag fails when the tag is on more than one
        // node.
        compose.onAllNodesWithTag("company_menu_about")[0].performClick()
        waitFor { shown("公司成立于2008年，拥有三条配合饲料生产线。") }
        compose.onNodeWithTag("company_menu").performClick()
        compose.onNodeWithTag("company_menu_inquiry").performClick()
        waitFor { shown("向此企业询盘") }
        compose.onNodeWithTag("company_menu").performClick()
        compose.onNodeWithTag("company_menu_news").performClick()
        waitFor { shown("春季订货会在潍坊举行") && !shown("年度质量报告发布") }
        // The load-more button is scrolled into view by its text before it is clicked by its tag.
        compose.onNodeWithTag("company_page").performScrollToNode(hasText("加载更多"))
        compose.onNodeWithTag("company_more").performClick()
        waitFor { shown("年度质量报告发布") }
        compose.onNodeWithTag("company_page").performScrollToNode(hasTestTag("company_search"))
        compose.onNodeWithTag("company_search").performTextInput("质量")
        compose.onNodeWithTag("company_search").performImeAction()
        waitFor { shown("年度质量报告发布") && !shown("春季订货会在潍坊举行") }
        compose.onNodeWithTag("company_menu").performClick()
        compose.onNodeWithTag("company_menu_products").performClick()
        waitFor { shown("共 4 个产品") }
        compose.onNodeWithTag("catalogue_filter").performClick()
        compose.onNodeWithTag("catalogue_category_12").performClick()
        waitFor { shown("共 2 个产品") && shown("仔猪百分之五预混料") && !shown("育肥猪配合饲料") }
    }
}
