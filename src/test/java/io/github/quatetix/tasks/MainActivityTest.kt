/*
 * Launches MainActivity under Robolectric and lets it run through the shared settle helper. It
 * then checks that the unmerged semantics tree holds at least one node with the text "Tasks". If
 * none is found, the failure message lists every text on the screen.
 */
package io.github.quatetix.tasks

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheHomeScreen() {
        settle(rule)
        val titles = rule.onAllNodesWithText("Tasks", useUnmergedTree = true).fetchSemanticsNodes()
        assertTrue("no \"Tasks\" on the screen: ${screenTexts(rule)}", titles.isNotEmpty())
    }
}
