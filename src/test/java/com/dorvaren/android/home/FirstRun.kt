package com.dorvaren.android.home

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.dorvaren.android.support.waitFor
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits for the home feed to show [text], then answers the first-run dialogs as a user does: analytics
 * declined, the offered update put off, the startup ad closed; done once none has shown for a second.
 */
fun AndroidComposeTestRule<*, *>.openHome(text: String = "生猪出栏价格连续三周回升") {
    shows(text)
    // 20 quiet rounds at 50 ms each is about one second with no dialog shown.
    var quiet = 0
    while (quiet < 20) {
        val tag = listOf("privacy_decline_analytics", "upgrade_later", "startup_ad_close").firstOrNull { onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() }
        // A click resets the count, since another dialog may follow the one just closed.
        if (tag != null) onNodeWithTag(tag).performClick().also { quiet = 0 }
        else quiet++.also { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }
}

/** Waits until [text] shows somewhere on screen. */
fun AndroidComposeTestRule<*, *>.shows(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the node tagged [tag] takes clicks (a tool that is loading or disabled does not). */
fun AndroidComposeTestRule<*, *>.enabled(tag: String) =
    waitFor { onAllNodesWithTag(tag).fetchSemanticsNodes().singleOrNull()?.config?.contains(SemanticsProperties.Disabled) == false }
