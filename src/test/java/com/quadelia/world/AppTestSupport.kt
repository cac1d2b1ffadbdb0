package com.quadelia.world

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.quadelia.world.stubs.installAndroidKeyStoreStandIn

/** The app as the launcher starts it: MainActivity, under Robolectric, on the host's keystore stand-in. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun appRule(): AppRule {
    installAndroidKeyStoreStandIn()
    return createAndroidComposeRule<MainActivity>()
}

/** From the feed (the home route), opens the module directory through the feed's header link. */
fun AppRule.openDirectory() {
    onNodeWithText("📚 一指知本草").performClick()
    waitForIdle()
}

/** Opens one of the fifteen modules through the module directory, as a person would. */
fun AppRule.openModule(id: String) {
    if (onAllNodes(hasTestTag("module-directory")).fetchSemanticsNodes().isEmpty()) openDirectory()
    onNodeWithTag("module-directory").performScrollToNode(hasTestTag("module-$id"))
    onNodeWithTag("module-$id").performClick()
    waitForIdle()
}

/** Scrolls the list with this tag to the matching node and taps it. */
fun AppRule.tap(list: String, matcher: SemanticsMatcher) {
    onNodeWithTag(list).performScrollToNode(matcher)
    onNode(matcher).performClick()
    waitForIdle()
}

/** Whether a node matches, after scrolling the list with this tag to it where it can. */
fun AppRule.seen(list: String, matcher: SemanticsMatcher): Boolean {
    runCatching { onNodeWithTag(list).performScrollToNode(matcher) }
    return onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
}

fun AppRule.seen(list: String, text: String) = seen(list, hasText(text, substring = true))
