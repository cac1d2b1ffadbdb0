/*
 * Checks the app shell in four areas: the start screen, reaching every registered module and
 * returning with back, and switching bottom-bar tabs. It also covers searching the capability
 * matrix and the watch-later list fed from the video pager. Navigation helpers come from the
 * shared test rule. Back goes through the activity's dispatcher, so each screen's own back
 * handling decides where it lands.
 */
package com.quadelia.world.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import com.quadelia.world.appRule
import com.quadelia.world.openDirectory
import com.quadelia.world.openModule
import com.quadelia.world.contracts.ContractCatalog
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val app = appRule()

    private fun back() {
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
    }

    /**
     * Takes a test tag and is true when at least one node carries it.
     */
    private fun shows(tag: String) = app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    @Test fun startsOnTheHomeFeed() {
        app.onNodeWithTag("native-video-pager").assertExists()
        // What the first screen shows, for the README's start command.
        val texts = app.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        println("First screen: " + texts.joinToString(" | "))
        assertTrue(!shows("module-directory"))
    }

    @Test fun directoryAndBottomBarOpenEveryModuleAndBackReturnsToTheFeed() {
        val modules = ContractCatalog.registry().modules
        // The feed is skipped because it is the start screen that back should return to.
        for (module in modules.filter { it.id != "feed" }) {
            app.openModule(module.id)
            // A route that the shell does not switch on falls back to the directory.
            assertTrue(module.id, !shows("module-directory"))
            // Back from every module lands on the feed.
            back()
            app.onNodeWithTag("native-video-pager").assertExists()
        }
        app.openDirectory()
        // The profile tab replaces the directory.
        app.onNodeWithTag("nav-profile").performClick()
        assertTrue(!shows("module-directory"))
        app.onNodeWithTag("nav-directory").performClick()
        app.onNodeWithTag("module-directory").assertExists()
        app.onNodeWithTag("nav-discover").performClick()
        app.onNodeWithTag("discover-trade-v1").performScrollTo().performClick()
        // The trade entry opens a screen that covers the discover list.
        assertTrue(!shows("discover-trade-v1"))
        back()
        // Trade goes back to the route that opened it.
        app.onNodeWithTag("discover-trade-v1").assertExists()
        app.onNodeWithTag("nav-feed").performClick()
        app.onNodeWithTag("native-video-pager").assertExists()
    }

    @Test fun capabilitiesListTheMatrixAndSearchNarrowsIt() {
        val items = ContractCatalog.experienceMatrix().items
        app.openModule("profile")
        app.onNodeWithTag("open-experience-matrix").performScrollTo().performClick()
        app.onNodeWithText("百项功能全景").assertExists()
        val last = items.last()
        // Scrolling to the last item fails if it is missing, so the whole matrix must be in the
        // list.
        app.onNodeWithTag("experience-matrix").performScrollToNode(androidx.compose.ui.test.hasText("${last.id} · ${last.title}"))
        app.onNodeWithTag("experience-matrix").performScrollToIndex(0)
        app.onNodeWithText("搜索功能、角色、风险或来源时间").performTextInput(items.first().title)
        app.onNodeWithText("${items.first().id} · ${items.first().title}").assertExists()
        // Searching narrows the same list rather than opening a second one.
        app.onAllNodesWithTag("experience-matrix").assertCountEquals(1)
        // The last item is filtered out by the search.
        assertTrue(app.onAllNodes(androidx.compose.ui.test.hasText("${last.id} · ${last.title}")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun watchLaterListsTheFeedsPicksInOrderAndWatchRemoveAndClearWork() {
        app.onNodeWithTag("feed-later-v1").performClick()
        app.onNodeWithTag("native-video-pager").performTouchInput { swipeUp() }
        app.waitForIdle()
        app.onNodeWithTag("feed-later-v2").performClick()
        // Two marked videos make the count 2.
        app.onNodeWithText("待看(2)").performClick()
        // Items are numbered from 1 in the order they were marked.
        app.onNodeWithText("#1 · 演示创作者甲").assertExists()
        app.onNodeWithText("#2 · 演示创作者乙").assertExists()
        // Watching the second entry returns to the pager on v2.
        app.onAllNodesWithText("立即观看")[1].performScrollTo().performClick()
        app.onNodeWithTag("feed-later-v2").assertExists()
        app.onNodeWithText("待看(2)").performClick()
        app.onAllNodesWithTag("watch-later-remove")[0].performClick()
        app.onAllNodesWithTag("watch-later-remove").assertCountEquals(1)
        // Removing the first entry renumbers the rest, so creator 乙 becomes #1.
        app.onNodeWithText("#1 · 演示创作者乙").assertExists()
        app.onNodeWithText("清空").performClick()
        // Clearing the list leaves the empty-state hint.
        app.onNodeWithText("收藏的短视频会出现在这里").assertExists()
    }
}
