/*
 * Walks the live and messages screens as a user would, with expectations taken from the social
 * contract asset. The activity is recreated between steps to check that follows, reminders, read
 * marks, sent messages, groups and privacy switches are still shown. Every tap first scrolls the
 * screen's lazy list to the target, since items that are off screen are not composed. The text and
 * privacy rules of the store are checked here through the status line they produce.
 */
package com.quadelia.world.social

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.quadelia.world.appRule
import com.quadelia.world.contracts.ContractCatalog
import com.quadelia.world.openModule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** L1 and M1-M4, each from MainActivity through the directory. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    @get:Rule val app = appRule()
    /**
     * Lazy, so the assets are read only after the rule has launched the activity.
     */
    private val social by lazy { ContractCatalog.socialContent { name -> app.activity.assets.open("contracts/$name").bufferedReader().use { it.readText() } } }

    /**
     * Rebuilds the activity from the same scenario; the checks after it cover state that outlives
     * the screen.
     */
    private fun restart() {
        app.activityRule.scenario.recreate()
        app.waitForIdle()
    }
    // Scrolls the screen's list to the node, then taps it, as a person would.
    private fun tap(node: SemanticsMatcher, list: String = "native-messages") {
        app.onNodeWithTag(list).performScrollToNode(node)
        app.onNode(node).performClick()
        app.waitForIdle()
    }
    private fun click(tag: String, list: String = "native-messages") = tap(hasTestTag(tag), list)
    /**
     * Requiring a click action keeps a plain label with the same text from being matched.
     */
    private fun clickText(text: String) = tap(hasText(text) and hasClickAction())
    /**
     * Exact match, unlike the substring check in the operations tests.
     */
    private fun shows(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolling to an item that is absent fails, so this call doubles as an existence check.
     */
    private fun messages(item: String) = app.onNodeWithTag("native-messages").performScrollToNode(hasTestTag(item).or(hasText(item)))
    /**
     * The status line is scrolled into view before its text is read.
     */
    private fun status(text: String) = messages("messages-status").also { app.onNodeWithTag("messages-status").assert(hasText(text)) }

    @Test fun l1RoomsShowTheirLayoutCommentsAndGiftsAndKeepFollowsAndReminders() {
        app.openModule("live")
        // Expected camera-tile count for each layout; a grid4 room must show exactly four nodes
        // containing 机位 inside its layout.
        val tiles = mapOf("single" to 1, "duo" to 2, "grid4" to 4, "grid6" to 6)
        social.liveRooms.forEach { room ->
            app.onNodeWithTag("native-live").performScrollToNode(hasTestTag("live-brain-${room.id}"))
            app.onAllNodes(hasText("机位", substring = true) and hasAnyAncestor(hasTestTag("live-layout-${room.layout}"))).assertCountEquals(tiles.getValue(room.layout))
            social.liveComments.filter { it.roomId == room.id }.forEach { app.onNodeWithText("${it.author}：${it.text}").assertExists() }
            // The gift labels appear joined by " · " inside the room's own container.
            app.onNode(hasText(social.giftLabels.joinToString(" · "), substring = true) and hasAnyAncestor(hasTestTag("live-room-${room.id}"))).assertExists()
        }
        val room = social.liveRooms.last()
        click("live-follow-${room.id}", "native-live")
        click("live-remind-${room.id}", "native-live")
        restart()
        app.onNodeWithTag("native-live").performScrollToNode(hasTestTag("live-brain-${room.id}"))
        // After the restart, both buttons still show their set state.
        app.onNodeWithTag("live-follow-${room.id}").assert(hasText("已关注"))
        app.onNodeWithTag("live-remind-${room.id}").assert(hasText("已提醒"))
        click("live-brain-${room.id}", "native-live")
        app.onNodeWithText("来源分区 live · ${room.title}", substring = true).assertExists()
    }

    @Test fun m1NoticesAreMarkedReadAndBusinessNoticesFollowTheirSwitch() {
        app.openModule("messages")
        val notice = social.notifications.first()
        val business = social.businessNotices.first()
        click("notice-read-${notice.id}")
        restart()
        messages("notice-read-${notice.id}")
        app.onNodeWithTag("notice-read-${notice.id}").assert(hasText("已读")).assertIsNotEnabled()
        clickText("设置")
        // One tap on the business-notice switch hides those notices. The notices tab then shows
        // the hidden message instead of the first business notice.
        clickText("展示业务通知")
        clickText("通知")
        // check throws IllegalStateException, which fails the test if the title is still shown.
        check(!shows(business.title))
        messages("业务通知已在设置中隐藏")
    }

    @Test fun m2ThreadsSendKeptMessagesWithinTheTextRulesAndThePrivacySwitch() {
        val thread = social.threads.first { it.kind == "direct" }
        app.openModule("messages")
        clickText("私信")
        click("thread-${thread.id}")
        app.onNodeWithText(thread.messages.first().text).assertExists()
        messages("message-input")
        app.onNodeWithTag("message-input").performTextInput("明天见")
        click("message-send")
        restart()
        // The sent message is still listed after the restart.
        messages("明天见")
        messages("message-input")
        app.onNodeWithTag("message-input").performTextInput("我的手机号")
        click("message-send")
        // Text that mentions a phone number is refused with this status.
        status("请勿填写联系方式、链接、证件、病情或支付敏感内容")
        clickText("设置")
        clickText("允许本机私信")
        clickText("私信")
        // With direct messages switched off, sending in a direct thread is refused with the
        // privacy status.
        click("message-send")
        status("本机私信已在隐私设置中关闭")
    }

    @Test fun m3AGroupOfFriendsIsCreatedAndOpensAsTheSelectedThread() {
        val friend = social.friends.first().name
        app.openModule("messages")
        clickText("群聊")
        click("open-group-create")
        messages("group-title-input")
        app.onNodeWithTag("group-title-input").performTextInput("周末药材小组")
        click("save-local-group")
        // A group with a title but no chosen friend is refused.
        status("请至少选择一位演示朋友")
        clickText(friend)
        click("save-local-group")
        // The new group is listed with its title and members, the current local user first.
        app.onNodeWithTag("native-messages").performScrollToNode(hasText("周末药材小组 · 当前本机用户、$friend"))
        restart()
        app.onNodeWithTag("native-messages").performScrollToNode(hasText("周末药材小组 · 当前本机用户、$friend"))
    }

    @Test fun m4PrivacySwitchesAreKeptAndTradeOpensOnItsRecords() {
        val labels = listOf("允许本机私信", "允许本机群聊", "展示业务通知")
        app.openModule("messages")
        clickText("设置")
        // Each switch is flipped once. All three reading off after the restart shows that each
        // started on and that the change was kept.
        labels.forEach { clickText(it) }
        restart()
        labels.forEach { messages(it); app.onNodeWithText(it).assertIsOff() }
        click("messages-open-trade")
        // The trade shortcut opens the trade workspace on its records view.
        app.onNodeWithText("我的本机业务记录").assertExists()
    }
}
