package com.dorvaren.android.home

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.dorvaren.android.MainActivity
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.signedInDevice
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.HomeArea
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The check boxes and switches of an open dialog, in order. */
private val inDialog = isToggleable() and hasAnyAncestor(isDialog())

/** Tab 0: the feed by channel, its channels, recommendation preferences and feed likes. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    // The portal rule is order 0, so it is set up before the compose rule launches the activity.
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    // This is a getter, so each use reads the portal's home area as it is at that moment.
    private val home get() = portal.portal.area<HomeArea>()

    // Gives the node's left edge in root coordinates, so channel order in the strip can be
    // compared by position.
    private fun left(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun browsesTheFeedByChannelToItsEnd() {
        compose.openHome()
        // The pinned headline appears only once the recommend feed has loaded, so this also waits
        // for the first page.
        waitFor { compose.onAllNodes(hasTestTag("home_pinned_news:101")).fetchSemanticsNodes().isNotEmpty() }
        // Channel tabs sit in a scrolling strip, so each one is scrolled into view before it is
        // clicked.
        compose.onNodeWithTag("channel_knowledge").performScrollTo().performClick()
        compose.shows("断奶仔猪日粮配制要点")
        // Back on recommend, whose feed is kept, the pinned headlines come back with it.
        compose.onNodeWithTag("channel_recommend").performScrollTo().performClick()
        waitFor { compose.onAllNodes(hasTestTag("home_pinned_news:101")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("channel_news").performScrollTo().performClick()
        compose.shows("春季家禽生物安全检查启动")
        // Paging follows the cursor until the stand-in has no more (the footer shows a spinner while a page loads).
        waitFor { runCatching { compose.onNodeWithTag("home_feed").performScrollToNode(hasText("没有更多")) }.isSuccess }
        compose.onNodeWithText("肉羊价格节后回落").assertExists()
    }

    @Test
    fun picksAndReordersTheHomeChannels() {
        compose.openHome()
        compose.onNodeWithTag("home_channels").performClick()
        compose.shows("首页频道")
        // The catalogue in order, all picked: recommend and latest are fixed, markets is the fourth.
        compose.onAllNodes(inDialog)[3].performClick()
        // Index 2 is the third move-up button. The saved order asserted below pins down its
        // effect.
        compose.onAllNodesWithText("上移")[2].performClick()
        compose.onNodeWithText("保存").performClick()
        // Lets the dialog close and the strip recompose before positions are measured.
        compose.waitForIdle()
        compose.onNodeWithTag("channel_markets").assertDoesNotExist()
        assertTrue(left("channel_knowledge") < left("channel_events"))
        val preferences = compose.activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // The saved order is not read until its key is present.
        waitFor { preferences.contains("home-channels-v1") }
        // Markets is dropped from the saved list and knowledge now comes before events; the other
        // four keep their places.
        assertEquals("""["recommend","latest","news","knowledge","events","health"]""", preferences.getString("home-channels-v1", null))
    }

    @Test
    fun likesAFeedItemAsAGuest() {
        compose.openHome()
        val like = compose.onNodeWithTag("feed_like_news:102")
        // 30 valid views count as one like before the guest's own.
        waitFor { like.fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single() == "点赞 1" }
        like.performClick()
        waitFor { like.fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single() == "已点赞 2" }
        // Only the guest's own like is stored; the views raise the shown count without adding an
        // entry.
        assertEquals(1, home.likes.getValue("news:102").size)
    }
}

/** A signed-in member edits the account's recommendation preferences from the channels dialog. */
@RunWith(RobolectricTestRunner::class)
class RecommendationSettingsTest {
    /**
     * The preferences read below are looked up under the same member id, 1001.
     */
    @get:Rule(order = 0) val portal = PortalRule { signedInDevice(1001) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun savesInterestsAndClearsRecords() {
        compose.openHome()
        compose.onNodeWithTag("home_channels").performClick()
        // The preferences section appears only after it loads, so the test waits for its save
        // button.
        waitFor { compose.onAllNodesWithText("保存推荐偏好").fetchSemanticsNodes().isNotEmpty() }
        // Seven channel boxes and the switch come first; the interests follow in topic order (pigs, poultry, ...).
        compose.onAllNodes(inDialog)[8].performScrollTo().performClick()
        // Index 9 is the second interest, which follows index 8, the first.
        compose.onAllNodes(inDialog)[9].performScrollTo().performClick()
        compose.onNodeWithText("保存推荐偏好").performScrollTo().performClick()
        waitFor { compose.onAllNodesWithText("服务器已确认推荐设置").fetchSemanticsNodes().isNotEmpty() }
        val prefs = portal.portal.area<HomeArea>().preferences.getValue(1001)
        // After one save the server holds both interests at version 2.
        assertEquals(listOf("pigs", "poultry") to 2L, prefs.interests to prefs.version)
        compose.onNodeWithText("清除账号推荐记录与兴趣").performScrollTo().performClick()
        compose.onNodeWithText("确认清除").performClick()
        // prefs is polled in place, so this wait ends only when the stored object itself reaches
        // version 3 after the clear.
        waitFor { prefs.version == 3L }
        assertEquals(emptyList<String>(), prefs.interests)
    }
}
