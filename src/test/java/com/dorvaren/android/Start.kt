package com.dorvaren.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.dorvaren.android.support.PortalRule
import com.dorvaren.android.support.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): starts the stand-in portal, launches MainActivity under Robolectric with the
 * app pointed at the stand-in, waits until the home screen has loaded and prints the text it shows.
 * `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Order 0 starts the portal before the activity under order 1 makes its first request.
     */
    @get:Rule(order = 0) val portal = PortalRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = ViewModelProvider(compose.activity)[AppModel::class.java]
        // The session and the first feed load must both have finished, or the printed text would
        // show a loading state.
        waitFor(60) { app.sessionReady && !app.feed.loading }
        compose.waitForIdle()
        // The unmerged tree keeps each child's own text instead of text merged into its parent.
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().joinToString("\n") { text(it) })
    }

    /**
     * Editable text comes first, then the node's Text entries, then its children depth-first;
     * blank strings are dropped so empty containers print no lines.
     */
    private fun text(node: SemanticsNode): String =
        (listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.map(::text)).filter { it.isNotBlank() }.joinToString("\n")
}
