/*
 * Drives the community tab of MainActivity as a guest: the feed with its tabs, circles, language
 * and search, a post's comments and reply thread, and a like that ends on the sign-in tab. Each
 * test starts with openCommunity, which waits for a ready session and a known first post before
 * tapping anything. The checks read the tagged lazy lists through scroll-to-node lookups, and read
 * the portal's CommunityArea records directly.
 */
package com.dorvaren.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import com.dorvaren.stub.CommunityArea
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The community feed and posts through the community tab, as a guest, against the stand-in portal; guests are sent to sign in. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so the portal is in place before
     * MainActivity launches.
     */
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read anew on each use; ViewModelProvider hands back the activity's existing AppModel, the
     * one its screens use.
     */
    private val app get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    private val community get() = portal.portal.area<CommunityArea>()

    /** Whether [list] holds a node with [text], scrolled into view. */
    private fun has(list: String, text: String) = runCatching { compose.onNodeWithTag(list).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    /**
     * The list is scrolled first because lazy items that are off screen are not composed and
     * cannot be found by tag.
     */
    private fun click(list: String, tag: String) {
        compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    private fun openCommunity() {
        waitFor { app.sessionReady }
        // Tab 3 is the community tab, as the feed wait below shows.
        compose.onNodeWithTag("nav_tab_3").performClick()
        // A known post in the feed shows that the first page has loaded.
        waitFor { has("community_feed", "母猪产后不食怎么处理？") }
    }

    @Test
    fun browsesTheFeedByTabCircleSearchAndPostsLanguage() {
        openCommunity()
        // The events banner (loaded after the circles, apart from the feed) and the posts in the UI language.
        waitFor { has("community_feed", "全国生猪产业大会五月举办") && has("community_feed", "本周东北玉米收购价小幅上涨") }
        // While the UI is Chinese, the English post stays out of the feed.
        assertFalse(has("community_feed", "Ventilation tips for broiler houses in spring"))
        compose.onNodeWithTag("community_tab_following").performClick()
        // The following tab needs an account, so a guest gets the sign-in control in place of a
        // feed.
        waitFor { compose.onAllNodesWithTag("community_sign_in").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("community_tab_circles").performClick()
        waitFor { has("community_feed", "行情圈") }
        click("community_feed", "community_circle_markets")
        // Choosing the market circle narrows the feed: the market post stays and the unrelated
        // post goes.
        waitFor { has("community_feed", "本周东北玉米收购价小幅上涨") && !has("community_feed", "母猪产后不食怎么处理？") }
        // The all-posts control widens the feed past the UI language, so the English post appears.
        click("community_feed", "community_posts_all")
        waitFor { has("community_feed", "Hog futures close higher on export demand") }
        compose.onNodeWithTag("community_search").performTextInput("hog")
        compose.onNodeWithTag("community_search").performImeAction()
        // The IME action submits the query, and the feed keeps only posts that match it.
        waitFor { has("community_feed", "Hog futures close higher on export demand") && !has("community_feed", "本周东北玉米收购价小幅上涨") }
    }

    @Test
    fun readsAPostWithItsCommentsAndAReplyThread() {
        openCommunity()
        click("community_feed", "community_post_301")
        waitFor { has("community_detail_list", "体温39.8度") && has("community_detail_list", "先量体温，排查一下子宫炎和乳房炎") }
        // Top-level comments with a preview of their replies; the thread holds every reply below its root.
        assertTrue(has("community_detail_list", "可以试试少喂多餐") && has("community_detail_list", "体温偏高，已经请兽医来看了"))
        // Opens comment 401's thread, which replaces the list of top-level comments.
        click("community_detail_list", "community_thread_401")
        waitFor { has("community_detail_list", "兽医怎么说？记得补液。") }
        // The thread is headed by its reply count, and the other top-level comment is no longer
        // listed.
        assertTrue(has("community_detail_list", "全部回复 2") && !has("community_detail_list", "可以试试少喂多餐"))
        compose.onNodeWithTag("community_back").performClick()
        waitFor { has("community_detail_list", "可以试试少喂多餐") }
    }

    @Test
    fun guestsAreSentToSignInInsteadOfActing() {
        openCommunity()
        click("community_feed", "community_like_301")
        // A guest's like moves the app to tab 4 instead of liking.
        waitFor { app.selectedTab == 4 }
        // The portal holds no liker for post 301, so nothing was stored.
        assertTrue(community.posts.first { it.id == 301L }.likers.isEmpty())
    }
}
