/*
 * Searches the default sourcing channel as a guest: a matching premix must appear and an earlier
 * feed item must disappear. It then switches to the third channel and picks country BR from the
 * country menu. After that, one buying request must show and another must not.
 */
package com.dorvaren.android.sourcing

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.dorvaren.android.MainActivity
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sourcing tab shows the feed of each channel, and the search and the country filter narrow it. */
@RunWith(RobolectricTestRunner::class)
class SourcingFeedTest {
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun browseChannelsAndFilterByCountry() {
        compose.onNodeWithTag("nav_tab_2").performClick()
        waitFor { shown("育肥猪配合饲料") }
        compose.onNodeWithTag("sourcing_search").performTextInput("预混料")
        compose.onNodeWithTag("sourcing_search").performImeAction()
        // Both conditions must hold at once, so waitFor keeps polling until the old feed item is
        // gone too.
        waitFor { shown("蛋鸡百分之四预混料") && !shown("育肥猪配合饲料") }
        compose.onNodeWithTag("sourcing_tab_3").performClick()
        waitFor { shown("求购豆粕两千吨") }
        compose.onNodeWithTag("sourcing_country").performClick()
        // The BR option is awaited after the menu opens, because clicking a node that is not yet
        // present fails.
        waitFor { compose.onAllNodesWithTag("sourcing_country_BR").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("sourcing_country_BR").performClick()
        waitFor { shown("求购自动喂料线") && !shown("求购豆粕两千吨") }
    }
}
