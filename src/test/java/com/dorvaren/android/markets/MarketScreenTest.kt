package com.dorvaren.android.markets

import android.content.ClipboardManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import com.dorvaren.android.MainActivity
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.MarketArea
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Prices, a record and subscriptions through the market tab against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MarketScreenTest {
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun tagged(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun list() = compose.onNodeWithTag("market_list")

    /** Waits until the list holds the item with [key] and scrolls to it. */
    private fun reach(key: String) = waitFor { runCatching { list().performScrollToKey(key) }.isSuccess }

    /** Ids of the stored records that [filter] keeps, in list order (newest first). */
    private fun ids(filter: (Map<String, String>) -> Boolean) = portal.portal.area<MarketArea>().records.filter(filter)
        .sortedWith(compareByDescending<Map<String, String>> { it["date"] }.thenBy { it.getValue("id").toInt() }).map { it.getValue("id") }

    /** Opens the market tab and keeps the default subscriptions, which opens the "all" category. */
    private fun openMarkets() {
        compose.onNodeWithTag("nav_tab_1").performClick()
        waitFor { tagged("market_subscriptions_save") }
        compose.onNodeWithTag("market_subscriptions_save").performClick()
        waitFor { tagged("market_grid") }
    }

    /** Prices page in as the list scrolls; a category and a region narrow them to one series, which gets a chart. */
    @Test
    fun pricesPageInAndFilterToOneSeriesWithItsChart() {
        openMarkets()
        // Reaching the end of the first page of China's prices loads the next one.
        val china = ids { it["country"] == "CN" }
        reach(china[9])
        reach(china[19])
        list().performScrollToNode(hasTestTag("market_entry_corn"))
        compose.onNodeWithTag("market_entry_corn").performClick()
        val corn = ids { it["category"] == "corn" && it["country"] == "CN" }
        reach(corn[0])
        list().performScrollToKey("filters")
        compose.onNodeWithTag("market_filter_region").performClick()
        waitFor { tagged("filter_option_Shandong") }
        compose.onNodeWithTag("filter_option_Shandong").performClick()
        val shandong = ids { it["category"] == "corn" && it["country"] == "CN" && it["region"] == "Shandong" }
        reach(shandong[9])
        reach(shandong.last())
        list().performScrollToKey("chart")
        assertEquals(listOf(true, false), listOf(tagged("market_chart"), corn.any { it !in shandong && tagged("price_$it") }))
        // Opened again, the panel marks the chosen region, not "All".
        list().performScrollToKey("filters")
        compose.onNodeWithTag("market_filter_region").performClick()
        waitFor { tagged("filter_option_Shandong") }
        compose.onNodeWithTag("filter_option_Shandong").assertTextContains("✓", substring = true)
        compose.onNodeWithTag("filter_option_all").assert(hasText("✓", substring = true).not())
    }

    /** A row opens its record with source metadata and history chart, and copies its source link. */
    @Test
    fun aPriceRecordShowsItsSourceAndHistoryAndCopiesItsLink() {
        openMarkets()
        list().performScrollToNode(hasTestTag("market_entry_corn"))
        compose.onNodeWithTag("market_entry_corn").performClick()
        val record = portal.portal.area<MarketArea>().records.filter { it["region"] == "Shandong" && it["category"] == "corn" }.maxBy { it.getValue("date") }
        reach(record.getValue("id"))
        compose.onNodeWithTag("price_${record["id"]}").performClick()
        waitFor { tagged("market_detail") && tagged("market_chart") }
        val detail = compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(hasTestTag("market_detail")))
        listOf("城市：${record["city"]}", "市场：${record["market"]}", "来源：${record["source"]}").forEach { detail.performScrollToNode(hasText(it)) }
        detail.performScrollToNode(hasTestTag("market_copy_source"))
        compose.onNodeWithTag("market_copy_source").performClick()
        compose.onNodeWithText("来源链接已复制").assertIsDisplayed()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(record["sourceUrl"], clipboard!!.primaryClip!!.getItemAt(0).text.toString())
    }

    /** Subscriptions changed through the grid's manage entry are saved for the guest and become the channels. */
    @Test
    fun subscriptionsManagedFromTheGridAreSavedAndBecomeChannels() {
        openMarkets()
        list().performScrollToNode(hasTestTag("market_entry_manage"))
        compose.onNodeWithTag("market_entry_manage").performClick()
        waitFor { tagged("market_subscriptions_save") }
        listOf("pork", "wheat").forEach {
            compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasTestTag("market_subscription_$it"))
            compose.onNodeWithTag("market_subscription_$it").performClick()
        }
        compose.onNodeWithTag("market_subscriptions_save").performClick()
        val saved = """["all","pigs","piglets","cattle","beef","sheep","mutton","broilers","eggs","corn","soybean-meal","wheat"]"""
        assertEquals(saved, compose.activity.getSharedPreferences("market-v1", 0).getString("subscriptions:guest", null))
        list().performScrollToKey("channels")
        val channels = compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(hasTestTag("market_list")))
        channels.performScrollToNode(hasTestTag("market_channel_wheat"))
        assertEquals(false, tagged("market_channel_pork"))
        compose.onNodeWithTag("market_channel_wheat").performClick()
        waitFor { compose.onAllNodesWithText("暂无报价").fetchSemanticsNodes().isNotEmpty() }
    }
}
